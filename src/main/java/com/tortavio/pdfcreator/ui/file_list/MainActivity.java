/*
 * Main screen of the app: a two-tab pager listing editable documents and generated PDF files, with
 * a floating button that starts a new document. New names come back from a file-name dialog and
 * open the editor. Saved documents open through onDocumentSelected or a launcher shortcut, which
 * is resolved through a one-shot loader. A context menu acts on the PDF held in selectedFile:
 * open, share, print, delete or rename. Ad and analytics setup run at the end of onCreate, and
 * interCounter shows an interstitial on every fourth resume.
 */
package com.tortavio.pdfcreator.ui.file_list;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.tortavio.pdfcreator.R;
import com.tortavio.pdfcreator.ui.ads.DbdBannerAd;
import com.tortavio.pdfcreator.ui.ads.DbdInterAd;
import com.tortavio.pdfcreator.ui.document_editor.DocumentEditorActivity;
import com.tortavio.pdfcreator.ui.document_editor.model.DocumentData;
import com.tortavio.pdfcreator.ui.tutorial.TutorialActivity;
import com.tortavio.pdfcreator.utils.FileUtils;
import com.tortavio.pdfcreator.utils.SharedPrefUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
    FileNameDialogFragment.FileNameDialogFragmentListener, StartTutorialDialogFragment.StartTutorialDialogFragmentListener,
    LoaderManager.LoaderCallbacks<List<DocumentData>>, HuaweiDialogFragment.HuaweiListener,
    PermissionsDialogFragment.PermissionsListener {
private static final String TAG = "MainActivity";
/**
 * Identifies the one-shot loader that resolves a shortcut's file name to a DocumentData; it is
 * destroyed as soon as it delivers.
 */
private static final int DOCUMENT_FILES_LOADER_ID = 99;
private static final int PERMISSIONS_REQUEST_CODE = 666;
private static final int PRINT_PERMISSIONS_REQUEST_CODE = 667;
/**
 * Set by showInter and cleared in onPause, so it is false while the activity is not in the
 * foreground.
 */
private AtomicBoolean canShowInter;
/**
 * Counts resumes since the last interstitial; it is saved in onSaveInstanceState so a rotation
 * does not reset the count.
 */
private int interCounter = 0;

//ads - start
public static final int ITEMS_PER_AD = 8;
DbdBannerAd dbdBannerAd;
DbdInterAd dbdInterAd;
/**
 * Both flags are read from the launching intent's "npa" and "gdpr" extras in onCreate. They are
 * passed to the list fragments, the ad objects and every editor launch.
 */
public Boolean npa = false;
public Boolean gdpr = false;
//ads - end

private static class PagerAdapter extends FragmentPagerAdapter
{
  /**
   * Filled first by addFragment and then overwritten in instantiateItem with the instance the
   * FragmentManager actually attached, which may be a restored one after recreation.
   */
  SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();
  /**
   * Titles are appended in call order, so addFragment must be called in position order for
   * getPageTitle to line up.
   */
  private final List<String> fragmentTitleList = new ArrayList<String>();

  public PagerAdapter(FragmentManager fm)
  {
    super(fm);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    // The super call either reuses a fragment the FragmentManager already holds for this position
    // or creates one through getItem.
    Fragment fragment = (Fragment) super.instantiateItem(container, position);
    registeredFragments.put(position, fragment);
    return fragment;
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object)
  {
    registeredFragments.remove(position);
    super.destroyItem(container, position, object);
  }

  /**
   * Get the fragment registered at position
   *
   * @param position fragment position
   * @return null if the fragment can't be found
   */
  public Fragment getRegisteredFragment(int position)
  {
    return registeredFragments.get(position);
  }

  public void addFragment(int position, Fragment fragment, String title)
  {
    registeredFragments.put(position, fragment);
    fragmentTitleList.add(title);
  }

  @Override
  public Fragment getItem(int position)
  {
    return registeredFragments.get(position);
  }

  @Override
  public int getCount()
  {
    // The page count is the number of registered fragments; it is two once setUpFragments has
    // added both tabs.
    return registeredFragments.size();
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    return fragmentTitleList.get(position);
  }
}

private static final String INTENT_NEW_DOCUMENT = "com.tortavio.pdfcreator.ui.file_list_INTENT_NEW_DOCUMENT";
public static final String INTENT_DOCUMENT = "com.tortavio.pdfcreator.ui.file_list_INTENT_DOCUMENT";
private static final String KEY_INTER_COUNTER = "interCounter";
/**
 * Created in setUpFragments and used by the fragment getters below to reach tab 0 (documents) and
 * tab 1 (PDF files).
 */
private PagerAdapter pagerAdapter;
/**
 * The PDF the context menu and printing act on. It is set by setSelectedFile and cleared after
 * most menu actions.
 */
private File selectedFile;
private DocumentData selectedDocument;
/**
 * True only when the activity was created without saved state, and set false once an editor is
 * launched. It is exposed through isFirstTime.
 */
private boolean firstTime;
private DocumentsLoader documentsLoader;
/**
 * Last path segment of a shortcut's data URI, matched against DocumentData.fileName in
 * onLoadFinished.
 */
private String shortcutFilename;
private FloatingActionButton actionButton;

//context menu
private static final int MENU_OPEN_ITEM_ID = 1;
private static final int MENU_SHARE_ITEM_ID = 2;
private static final int MENU_PRINT_ITEM_ID = 3;
private static final int MENU_DELETE_ITEM_ID = 4;
private static final int MENU_RENAME_ITEM_ID = 5;

private FirebaseAnalytics mFirebaseAnalytics;

//request codes
static final int REQUEST_CREATE = 834;
static final int REQUEST_OPEN_DOCUMENT = 835;
static final int REQUEST_LOAD_FILES = 836;
private static final int REQUEST_CODE_PDF_ACTIVITY = 587;

@Override
protected void onCreate(Bundle savedInstanceState)
{
  super.onCreate(savedInstanceState);

  // Restores the ad counter. For example, a counter of 2 saved before a rotation continues at 2,
  // so the next resume makes it 3.
  if(savedInstanceState != null && savedInstanceState.containsKey(KEY_INTER_COUNTER))
    interCounter = savedInstanceState.getInt(KEY_INTER_COUNTER);

  canShowInter = new AtomicBoolean(false);
  firstTime = savedInstanceState == null;

  setContentView(R.layout.activity_main);

  // Records SDK-related state in shared preferences before any UI is built.
  SharedPrefUtils.setOldSDK(this, MainActivity.this.getApplicationContext());

  Intent intent = getIntent();
  // The extras must be read before init(), because setUpFragments passes npa and gdpr to the
  // fragments it creates.
  npa = intent.getBooleanExtra("npa", false);
  gdpr = intent.getBooleanExtra("gdpr", false);
  init();

  // A shortcut's action is handled once, not again when the activity is recreated.
  if(intent != null && savedInstanceState == null)
  {
    String intentAction = intent.getAction();
    if(intentAction != null)
    {
      if(intentAction.equals(INTENT_NEW_DOCUMENT))
      {
        onCreateClicked();
      }
      else if(intentAction.equals(INTENT_DOCUMENT))
      {
        Uri uri = intent.getData();

        if(uri != null)
        {
          shortcutFilename = uri.getLastPathSegment();
          // The loader field is set before initLoader, because onCreateLoader simply returns this
          // instance. forceLoad starts the load at once.
          documentsLoader = new DocumentsLoader(this);

          getSupportLoaderManager().initLoader(DOCUMENT_FILES_LOADER_ID, null, this).forceLoad();
        }
      }
    }
  }


  storagePermissionMessage();
  startAds();
  startFirebase();
}

//clears the storage permission dialog flag
private void storagePermissionMessage() {
  // Clears the stored flag if it is set, so a stored true becomes false on every launch.
  if(SharedPrefUtils.isStoragePermissionDialog(this)){
    SharedPrefUtils.setStoragePermissionDialog(this, false);
  }
}

//stores whether the Huawei dialog should be shown again
@Override
public void onHuaweiOkClicked(boolean dontShow){
  // Stores the inverse of the checkbox: ticking "don't show" stores false, leaving it unticked
  // stores true.
  if(dontShow) {
    SharedPrefUtils.setHuaweiDialog(getApplicationContext(), false);
  } else {
    SharedPrefUtils.setHuaweiDialog(getApplicationContext(), true);
  }
}

@Override
protected void onNewIntent(Intent newIntent)
{
  super.onNewIntent(newIntent);

}

@Override
protected void onSaveInstanceState(Bundle outState)
{
  super.onSaveInstanceState(outState);

  // Pairs with the restore at the top of onCreate.
  outState.putInt(KEY_INTER_COUNTER, interCounter);
}

private void setActionButton()
{
  actionButton = findViewById(R.id.fabButton);
  if(actionButton != null)
    actionButton.setOnClickListener(this);
}

private void startAds()
{
  // The completion callback is empty, so ad loading below starts without waiting for
  // initialization.
  MobileAds.initialize(this, new OnInitializationCompleteListener() {
    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {}
  });
  dbdBannerAd = new DbdBannerAd(npa);
  // Needs the content view set by setContentView, which is why startAds runs late in onCreate.
  dbdBannerAd.showAd(findViewById(R.id.adManagerAdView));
  dbdInterAd = new DbdInterAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", npa);
  dbdInterAd.loadInterstitial(this);
}

private void startFirebase()
{
  mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
  mFirebaseAnalytics.setUserProperty("favorite_food", "pizza");
}

private void initTutorial()
{
  // Shows the tutorial offer only while the preference flag is set. The tag lookup prevents a
  // second copy when a restored dialog already exists after recreation.
  if(SharedPrefUtils.isTutorial(this))
  {
    if(getSupportFragmentManager().findFragmentByTag(StartTutorialDialogFragment.FRAGMENT_TAG) == null)
    {
      DialogFragment dialogFragment = StartTutorialDialogFragment.getInstance();
      dialogFragment.show(getSupportFragmentManager(), StartTutorialDialogFragment.FRAGMENT_TAG);

    }

  }
}

@Override
public void onStartTutorial()
{
  Intent intent = new Intent(getBaseContext(), TutorialActivity.class);
  startActivity(intent);

  // Clears the flag after launching, so the tutorial is offered only until the user accepts once.
  SharedPrefUtils.setTutorial(this, false);
}

private void initToolbar()
{
  Toolbar toolbar = findViewById(R.id.toolbar);
  setSupportActionBar(toolbar);
  setTitle(getString(R.string.app_name));
  if(toolbar != null)
    toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));
}

private void init()
{
  setUpFragments();

  // The warning shows on each launch until the OK button records it. Because the dialog is not
  // cancelable, OK is the only way to dismiss it.
  if(!SharedPrefUtils.isFileAccessWarningShown(this))
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(getString(R.string.file_access_title))
            .setMessage(getString(R.string.file_access_message))
            .setIcon(R.drawable.ic_info_white_36dp)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialogInterface, int i)
              {
                SharedPrefUtils.setFileAccessWarningDone(MainActivity.this);
              }
            })
            .setCancelable(false)
            .create()
            .show();
  }
}

private void setUpFragments()
{
  initToolbar();

  // The button must be found before the pager listener is added, because onPageSelected animates
  // actionButton.
  setActionButton();
  ViewPager pager = findViewById(R.id.viewPager);
  pagerAdapter = new PagerAdapter(getSupportFragmentManager());
  // Tab 0 holds editable documents and tab 1 holds PDF files; getDocumentsListFragment and
  // getPdfFileListFragment rely on these positions.
  pagerAdapter.addFragment(0, DocumentsListFragment.getInstance(gdpr, npa), getString(R.string.text_files));
  pagerAdapter.addFragment(1, PdfFileListFragment.getInstance(gdpr, npa), getString(R.string.pdf_file));

  if(pager != null)
  {
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
    {
      @Override
      public void onPageScrolled(int i, float v, int i1)
      {

      }

      @Override
      public void onPageSelected(int i)
      {
        // Moves the floating button back to its resting position on every tab change.
        actionButton.animate()
            .translationY(0)
            .setInterpolator(new LinearInterpolator())
            .start();
      }

      @Override
      public void onPageScrollStateChanged(int i)
      {

      }
    });

    pager.setAdapter(pagerAdapter);
    TabLayout tabLayout = findViewById(R.id.tabLayout);
    if(tabLayout != null)
      tabLayout.setupWithViewPager(pager);
    // The pager opens on the PDF tab.
    pager.setCurrentItem(1);
  }

  initTutorial();
}

@Override
public void onClick(View view)
{
  if(view.getId() == R.id.fabButton)
    createDocument();
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
{
  super.onRequestPermissionsResult(requestCode, permissions, grantResults);

  switch (requestCode)
  {
    case REQUEST_CREATE:
      // An empty grantResults array, as when the prompt is interrupted, is treated as a denial and
      // shows the permission dialog.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        createDocument();
      else
        permissionAlert(REQUEST_CREATE);
      break;
    case REQUEST_OPEN_DOCUMENT:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        openSelectedDocument();
      else
        permissionAlert(REQUEST_OPEN_DOCUMENT);
      break;
    case REQUEST_LOAD_FILES:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // On a grant the activity restarts with its original intent, so both lists are rebuilt
        // with the new access.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
      } else {
        permissionAlert(REQUEST_LOAD_FILES);
      }
        break;
  }
}

/**
 * Showing the dialog can throw, for example after the state has been saved. In that case it
 * retries once after 1500 ms on a Handler, and a second failure is ignored.
 */
public void permissionAlert(int requestCode){
  try {
    PermissionsDialogFragment dialogFragment = PermissionsDialogFragment.getInstance(requestCode);
    dialogFragment.show(getSupportFragmentManager(), PermissionsDialogFragment.FRAGMENT_TAG);
  } catch (Exception e) {
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        try {
          PermissionsDialogFragment dialogFragment = PermissionsDialogFragment.getInstance(requestCode);
          dialogFragment.show(getSupportFragmentManager(), PermissionsDialogFragment.FRAGMENT_TAG);
        } catch (Exception d){

        }
      }
    }, 1500);
  }
}

private void createDocument()
{
  onCreateClicked();
}

/**
 * Prompts only when WRITE_EXTERNAL_STORAGE is not yet granted; when it is already granted, nothing
 * happens and no result callback follows.
 */
private void requestPermissions(int requestCode)
{
  if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED)
  {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
  }
}

private void onCreateClicked()
{
  try
  {

    // The name dialog is not cancelable, so it stays until it reports back through
    // onFileNameAndTypeSelected.
    DialogFragment dialogFragment = FileNameDialogFragment.getInstance();
    dialogFragment.setCancelable(false);
    dialogFragment.show(getSupportFragmentManager(), FileNameDialogFragment.FRAGMENT_TAG);

  } catch (IllegalStateException e) {
    //the dialog can't be shown in the current activity state
  }
}

@Override
public void onRequestPermissions(int requestCode) {
  requestPermissions(REQUEST_LOAD_FILES);
}

@Override
public void onDismissPermission(int requestCode) {
  permissionAlert(REQUEST_LOAD_FILES);
}

@Override
public void onFileNameAndTypeSelected(String fileName, int documentType)
{
  // A null name, or one that is only whitespace, shows a toast instead of opening the editor.
  if(fileName != null && !TextUtils.isEmpty(fileName.trim()))
  {
    String amendedFileName = FileUtils.getDocumentFileName(this, fileName);
    // The first time, a new-feature dialog comes first. Both OK and cancelling it (for example
    // with the back button) open the editor with the same amended name.
    if(SharedPrefUtils.isNewFeatureMessage(this))
    {
      AlertDialog alertDialog = new AlertDialog.Builder(this)
              .setTitle(getString(R.string.new_feature_title))
              .setMessage(getString(R.string.new_feature_message))
              .setIcon(R.drawable.ic_info_white_36dp)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                  openDocumentEditor(amendedFileName, documentType);
                }
              })
              .create();
      alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          openDocumentEditor(amendedFileName, documentType);
        }
      });
      alertDialog.show();
      // The flag is cleared right after the dialog is shown, so it appears at most once even if
      // the activity is then recreated.
      SharedPrefUtils.setNewFeatureMessage(this, false);
    } else {
      openDocumentEditor(amendedFileName, documentType);
    }
  } else {
    Toast.makeText(this, R.string.file_name_error, Toast.LENGTH_SHORT).show();
  }
}

/**
 * Entry point used when a document is chosen, and by the shortcut path in onLoadFinished.
 */
public void onDocumentSelected(DocumentData documentData)
{
  selectedDocument = documentData;
  openSelectedDocument();
}

/**
 * Requires selectedDocument to be non-null. It opens the editor in restore mode, unlike
 * openDocumentEditor, which uses new-file mode, and then clears the selection.
 */
private void openSelectedDocument()
{
  firstTime = false;
  Intent intent = new Intent(this, DocumentEditorActivity.class);
  intent.putExtra(DocumentEditorActivity.EXTRA_ACTION, DocumentEditorActivity.VALUE_ACTION_RESTORE_FILE);
  intent.putExtra(DocumentEditorActivity.EXTRA_FILE_NAME, selectedDocument.fileName);
  intent.putExtra(DocumentEditorActivity.EXTRA_DOCUMENT_TYPE, selectedDocument.documentType);
  intent.putExtra("npa", npa);
  intent.putExtra("gdpr", gdpr);
  startActivityForResult(intent, REQUEST_CODE_PDF_ACTIVITY);
  selectedDocument = null;
}

@Override
public Loader<List<DocumentData>> onCreateLoader(int id, Bundle args)
{
  // Returns the loader built in onCreate; initLoader is only called after that field is set.
  return documentsLoader;
}

@Override
public void onLoadFinished(Loader<List<DocumentData>> loader, List<DocumentData> data)
{
  // The shortcut is handled once: the loader would hand its list back on every restart.
  getSupportLoaderManager().destroyLoader(DOCUMENT_FILES_LOADER_ID);
  DocumentData shortcutDocument = null;

  // Takes the first document whose fileName equals the shortcut's segment. If none matches, a
  // "doesn't exist" toast is shown instead.
  for(DocumentData document : data)
  {
    if(document.fileName.equals(shortcutFilename))
    {
      shortcutDocument = document;
      break;
    }
  }

  if(shortcutDocument != null)
    onDocumentSelected(shortcutDocument);
  else
    Toast.makeText(this, R.string.document_doesnt_exist, Toast.LENGTH_SHORT).show();
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data)
{
  // For this request code, the stored selectedFile is printed and then cleared; every other result
  // goes to the superclass.
  if(requestCode == PRINT_PERMISSIONS_REQUEST_CODE)
  {
    printPdfFile(selectedFile);
    selectedFile = null;
  }
  else
  {
    super.onActivityResult(requestCode, resultCode, data);
  }
}

@Override
public void onResume()
{
  super.onResume();
  increaseInterCounter();
}

@Override
protected void onPause()
{
  super.onPause();

  canShowInter.set(false);
}

private String getRotation(Context context){
  final int rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
  switch (rotation) {
    case Surface.ROTATION_90:
    case Surface.ROTATION_270:
      return "l";
    default:
      return "p";
  }
}

/**
 * Runs on each onResume. For example, the counter goes 1, 2, 3 with no ad, and on the fourth
 * resume it reaches 4, resets to 0 and calls showInter.
 */
private void increaseInterCounter()
{
  interCounter ++;
  if(interCounter >= 4)
  {
    interCounter = 0;
    showInter();
  }
}

public void showInter() {
  canShowInter.set(true);
  if(canShowInter.get() && dbdInterAd != null)
  {
    interCounter = 0;
    // The completion callback returns null and takes no further action after the interstitial.
    dbdInterAd.showInterstitial(this, () -> null);

  }
}

/**
 * Opens the editor in new-file mode with the amended name and chosen type, and forwards npa and
 * gdpr the same way openSelectedDocument does.
 */
public void openDocumentEditor(String fileName, int documentType)
{
  firstTime = false;

  Intent intent = new Intent(this, DocumentEditorActivity.class);
  intent.putExtra(DocumentEditorActivity.EXTRA_ACTION, DocumentEditorActivity.VALUE_ACTION_NEW_FILE);
  intent.putExtra(DocumentEditorActivity.EXTRA_FILE_NAME, fileName);
  intent.putExtra(DocumentEditorActivity.EXTRA_DOCUMENT_TYPE, documentType);
  intent.putExtra("npa", npa);
  intent.putExtra("gdpr", gdpr);
  startActivityForResult(intent, REQUEST_CODE_PDF_ACTIVITY);
}

@Override
public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
{
  // Without a selected file the menu stays empty, so setSelectedFile must be called before the
  // menu opens.
  if(selectedFile == null)
    return;

  menu.setHeaderTitle(selectedFile.getName());
  menu.add(Menu.NONE, MENU_OPEN_ITEM_ID, MENU_OPEN_ITEM_ID, getString(R.string.menu_item_open));
  menu.add(Menu.NONE, MENU_SHARE_ITEM_ID, MENU_SHARE_ITEM_ID, getString(R.string.menu_item_share));
  menu.add(Menu.NONE, MENU_PRINT_ITEM_ID, MENU_PRINT_ITEM_ID, getString(R.string.menu_item_print));
  menu.add(Menu.NONE, MENU_RENAME_ITEM_ID, MENU_RENAME_ITEM_ID, getString(R.string.menu_item_rename));
  menu.add(Menu.NONE, MENU_DELETE_ITEM_ID, MENU_DELETE_ITEM_ID, getString(R.string.menu_item_delete));
}

@Override
public boolean onContextItemSelected(MenuItem item)
{
  // Copied into a final local so that dialog callbacks still see this file after selectedFile is
  // cleared below.
  final File file = selectedFile;

  if(file != null && file.exists())
  {
    // Builds a content URI through the app's FileProvider authority; this URI is what the open,
    // share and print actions hand out.
    Uri pdfPath = FileProvider.getUriForFile(this,  "com.tortavio.pdfcreator.provider", file);

    switch(item.getItemId())
    {
      case MENU_OPEN_ITEM_ID:
      {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent intent = new Intent(Intent.ACTION_VIEW);

        if(pdfPath != null) {
          // Grants read and write access on the URI to each package that resolves a plain
          // ACTION_VIEW intent; the data is set on the intent only after this query.
          List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
          for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, pdfPath, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
        }
        intent.setDataAndType(pdfPath, "application/pdf");
        // setFlags replaces every flag, so the grant flags have to be added after it, not before.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
          this.startActivity(intent);
        } catch(ActivityNotFoundException e) {
          Toast.makeText(this, R.string.no_pdf_app, Toast.LENGTH_SHORT).show();
        }
        selectedFile = null;
        break;
      }
      case MENU_SHARE_ITEM_ID:
      {
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Intent intent = new Intent();

        if(pdfPath != null) {
          List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
          for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, pdfPath, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
        }

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, pdfPath);
        intent.setType("application/pdf");

        try {
          this.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Toast.makeText(this, R.string.no_pdf_handling_app, Toast.LENGTH_SHORT).show();
        }
        selectedFile = null;
        break;
      }
      case MENU_PRINT_ITEM_ID:
      {
        printPdfFile(file);
        selectedFile = null;

        break;
      }
      case MENU_DELETE_ITEM_ID:
      {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.delete_file_title))
                .setMessage(getString(R.string.delete_file_message, file.getName()))
                .setIcon(R.drawable.ic_warning_white_36dp)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                    // The file is deleted only when the user confirms, and the PDF tab's action
                    // mode is then closed.
                    file.delete();

                    getPdfFileListFragment().finishActionMode();
                  }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();

        // Cleared right away, while the dialog is still showing; the confirm callback uses the
        // captured local file instead.
        selectedFile = null;

        break;
      }
      case MENU_RENAME_ITEM_ID:
      {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_rename, null);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(getString(R.string.rename_file_title))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                  public void onClick(DialogInterface dialog,int id) {
                    EditText userInput= view.findViewById(R.id.nameText);
                    String text = userInput.getText().toString();
                    // An empty entry shows a toast and leaves the file as it is.
                    if(text.isEmpty()){
                      Toast.makeText(MainActivity.this, R.string.empty_file_name, Toast.LENGTH_SHORT).show();
                    } else {
                      // The directory is the absolute path with the last segment cut off. For
                      // example, /d/docs/a.pdf renamed to "b" gives /d/docs/b.pdf, since ".pdf" is
                      // always appended.
                      Uri fileUri = Uri.fromFile(file);
                      List<String> fileNameList = fileUri.getPathSegments();
                      int size = fileNameList.size();
                      String oldFileName = fileNameList.get(size - 1);
                      String directoryPath = file.getAbsolutePath().substring(0, file.getAbsolutePath().lastIndexOf(oldFileName));

                      File newFile = new File(directoryPath+text+".pdf");
                      file.renameTo(newFile);

                      getPdfFileListFragment().finishActionMode();
                    }
                  }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();

        break;
      }
      default:
      {
        selectedFile = null;
        return super.onContextItemSelected(item);
      }
    }

    // Every handled item reports true; a missing or deleted file falls through to the superclass.
    return true;
  }
  else
    return super.onContextItemSelected(item);
}

/**
 * Sends the file to the system print framework unchanged. Layout reports one document named after
 * the file, and write streams the file's bytes to the print destination.
 */
private void printPdfFile(final File file)
{

  PrintDocumentAdapter printDocumentAdapter = new PrintDocumentAdapter()
  {
    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
    {
      InputStream in = null;
      OutputStream out = null;
      try
      {
        try
        {
          in = new FileInputStream(file);
          out = new FileOutputStream(destination.getFileDescriptor());

          byte[] buffer = new byte[1024];
          int size;

          // Copies the file in 1024-byte chunks until read returns -1 at end of file.
          while ((size = in.read(buffer)) > 0)
            out.write(buffer, 0, size);

          // Reports every page as written regardless of the requested ranges, because the whole
          // file is always copied.
          callback.onWriteFinished(new PageRange[]{ PageRange.ALL_PAGES } );
        }
        catch (Exception e)
        {
          Log.e(TAG, "onWrite: ", e);
          // Any failure while opening or copying is reported to the print framework with the
          // exception's message.
          callback.onWriteFailed(e.getMessage());
        }
      } finally
      {
        // Both streams are closed even after a failed write; errors during closing are only
        // logged.
        try
        {
          if (in != null)
            in.close();
          if (out != null)
            out.close();
        }
        catch (IOException e)
        {
          Log.e(TAG, "onWrite: ", e);
        }
      }
    }

    @Override
    public void onLayout(PrintAttributes printAttributes, PrintAttributes printAttributes1, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle)
    {
      if (cancellationSignal.isCanceled())
        layoutResultCallback.onLayoutCancelled();
      else
      {
        // The true argument tells the framework the layout changed, so it requests a write.
        layoutResultCallback.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName()).
                setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
      }
    }
  };

  PrintManager manager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
  // The job is named as the app name, a space and the file name, for example "AppName a.pdf".
  String documentName = getString(R.string.app_name) + " " + file.getName();

  if(manager != null)
    manager.print(documentName, printDocumentAdapter, null);
  else
    Toast.makeText(this, R.string.print_error, Toast.LENGTH_SHORT).show();
}

/**
 * Returns the fragment registered at tab 0, or null when none is registered.
 */
private DocumentsListFragment getDocumentsListFragment()
{
  return (DocumentsListFragment)pagerAdapter.getRegisteredFragment(0);
}

private PdfFileListFragment getPdfFileListFragment()
{
  return (PdfFileListFragment)pagerAdapter.getRegisteredFragment(1);
}

/**
 * Asks once for the whole batch, with the count shown through a plurals resource. On confirm, only
 * files that still exist are deleted, then the PDF tab's action mode ends.
 */
public void deleteFiles(final List<File> selectedFiles)
{
  new AlertDialog.Builder(this)
          .setTitle(getString(R.string.delete_files_title))
          .setMessage(getString(R.string.delete_files_message, getResources().getQuantityString(R.plurals.files, selectedFiles.size(), selectedFiles.size())))
          .setIcon(R.drawable.ic_warning_white_36dp)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              for(int i = 0; i < selectedFiles.size(); i++)
              {
                if(selectedFiles.get(i).exists())
                  selectedFiles.get(i).delete();
              }

              getPdfFileListFragment().finishActionMode();
            }
          })
          .setNegativeButton(android.R.string.no, null)
          .show();
}

/**
 * Confirms a batch deletion of documents; the actual removal runs in deleteInternalFile.
 */
public void deleteDocumentFiles(final List<DocumentData> selectedDocuments)
{
  new AlertDialog.Builder(this)
          .setTitle(getString(R.string.delete_files_title))
          .setMessage(getString(R.string.delete_files_message, getResources().getQuantityString(R.plurals.documents, selectedDocuments.size(), selectedDocuments.size())))
          .setIcon(R.drawable.ic_warning_white_36dp)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              deleteInternalFile(selectedDocuments);
            }
          })
          .setNegativeButton(android.R.string.no, null)
          .show();
}

private void deleteInternalFile(final List<DocumentData> selectedDocuments)
{
  // Deletes each document's folder and image files on a background thread. onPostExecute then runs
  // on the main thread to end the documents tab's action mode.
  AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>()
  {

    @Override
    protected Void doInBackground(Void... voids)
    {
      for(int i = 0; i < selectedDocuments.size(); i++)
        FileUtils.deleteDocumentFolderAndImageFiles(MainActivity.this, selectedDocuments.get(i));

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid)
    {
      getDocumentsListFragment().finishActionMode(getApplicationContext());
    }
  };

  asyncTask.execute();
}

/**
 * Reports whether the activity was created fresh and no editor has been opened since.
 */
public boolean isFirstTime()
{
  return firstTime;
}

@Override
public void onLoaderReset(Loader<List<DocumentData>> loader)
{

}

/**
 * Stores the file that the context menu and printing act on; it must be called before the menu is
 * shown.
 */
public void setSelectedFile(File file)
{
  selectedFile = file;
}
}

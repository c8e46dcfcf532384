/*
 * Lists every installed application with a switch per app for putting it on or taking it off the
 * blacklist, plus a search field that filters the list by label. onCreate binds an AppInfoAdapter
 * to the shared mAppInfoList and starts LoadAppInfoAsync. That task fills and sorts the list off
 * the main thread, reports progress in loadingInfo, then reveals the list and the search item.
 * onStop cancels a running load and onRestart starts a new one if none has finished, while
 * appLoaded, nApp and searchItemVisible carry the load state between these callbacks.
 */
package fenrelia.smartlauncher.preferences;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import fenrelia.smartlauncher.library.pref;
import fenrelia.library.tool;
import fenrelia.smartlauncher.notifier.library.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class BlacklistActivity extends Activity{

	ListView lv;
	PackageManager pm; 
	TextView loadingInfo;
	ProgressBar progressBar;
	LoadAppInfoAsync mAppInfoAsync;
	LinkedList<AppInfo> mAppInfoList;
	MenuItem searchItem;
	private static final String KEY_APPLIST =  null;
	private static final String TAG = "BlacklistActivity";
	/**
	 * Set only when a load finishes; onRestart checks it to decide whether to load again.
	 */
	private boolean appLoaded;
	private boolean searchItemVisible;
	/**
	 * Package count from the last complete load, or -1 until then; doInBackground compares it with
	 * the current count to skip rebuilding the list.
	 */
	private int nApp = -1;
	private final static boolean FAST_LOAD = true;
	
	public BlacklistActivity(){
		mAppInfoList = new LinkedList<AppInfo>();
	}


	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(tool.atLeast(Build.VERSION_CODES.LOLLIPOP)){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(0xff2591b0);
		}
		
		if(tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			ActionBar ab = getActionBar();
			ab.setBackgroundDrawable(new ColorDrawable(0xff2eb3d9));
			ab.setDisplayHomeAsUpEnabled(true);
			ab.setTitle("Blacklist");
		}else{
			setTitle("Blacklist");
		}

		setContentView(R.layout.blacklist);
		pm = getApplicationContext().getPackageManager();
		lv = findViewById(R.id.appListView);
		progressBar = findViewById(R.id.progressBar);
		loadingInfo = findViewById(R.id.loadingInfo);

		//adding header
		LinearLayout listHeaderView = ( LinearLayout ) getLayoutInflater().inflate( R.layout.header, null ) ;
		// The header is not selectable, and from here on lv.getAdapter() returns a
		// HeaderViewListAdapter wrapping the adapter below, which is why later code unwraps it.
		lv.addHeaderView(listHeaderView, null, false);

		lv.setAdapter(new AppInfoAdapter(this, 0 , mAppInfoList));

		// && binds tighter than ||. A freshly created instance has appLoaded false and nApp -1, so
		// it takes the else branch and starts a load with the list hidden.
		if (appLoaded || nApp != -1 && FAST_LOAD) {
			progressBar.setVisibility(View.GONE);
			loadingInfo.setVisibility(View.GONE);
			lv.setVisibility(View.VISIBLE);
			searchItemVisible = true;
		}
		else {
			this.mAppInfoAsync = new LoadAppInfoAsync(getBaseContext());
			mAppInfoAsync.execute();
			searchItemVisible = false;
		}	
		
		// Clicking anywhere on a row toggles its switch, which fires the adapter's listener and so
		// updates the blacklist.
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	
				
				Log.d("AppInfoAdapter", "toggle by onClick");
				
				((CompoundButton)view.findViewById(R.id.switch1)).toggle();
			}
		};
		AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position counts the header view, so resolve the item through the adapter
				Log.d("BlackListActivity", "long press: "+((AppInfo) parent.getItemAtPosition(position)).packageName);
				return false;
			}
		};

		lv.setOnItemClickListener(itemClickListener);
		lv.setOnItemLongClickListener(itemLongClickListener);
		// Math.max keeps the divider at least 1 px even if the converted half-dp comes out as 0.
		lv.setDividerHeight(Math.max(1,tool.dpToPx(0.5f)));


	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onResume() {
		super.onResume();
	}




	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);

		searchItem = menu.findItem(R.id.search);
		searchItem.setVisible(searchItemVisible); //search item has to be redrawn if the action bar was destroyed(e.g. orientation change)

		if(tool.atLeast(Build.VERSION_CODES.ICE_CREAM_SANDWICH)){
			SearchView sv = (SearchView) searchItem.getActionView();
			if(sv != null){
				SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextChange(String newText) {

						// Each keystroke filters through the wrapped AppInfoAdapter, which matches
						// against AppInfo.toString(), the label; a non-empty query also jumps back
						// to the top of the list.
						if(!newText.isEmpty())
							lv.setSelection(0);
						((HeaderViewListAdapter)lv.getAdapter()).getFilter().filter(newText);
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Submitting only hides the keyboard by dropping focus, since filtering
						// already happened on each text change.
						sv.clearFocus();
						return false;
					}
				};
				sv.setOnQueryTextListener(queryTextListener);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean toRet = false;
		switch(item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			toRet = true;
			break;
		}
		return toRet;
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// A load cancelled in onStop starts again.
		if(!appLoaded){
			this.mAppInfoAsync = new LoadAppInfoAsync(getBaseContext());
			mAppInfoAsync.execute();
		}
	}

	@Override
	protected void onStop() {
		// Cancelling with interruption makes doInBackground stop at its next isCancelled check,
		// clear the list and return false.
		if(mAppInfoAsync != null)
			mAppInfoAsync.cancel(true);
		super.onStop();
	}


	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Walks the view tree depth first, detaching each background drawable's callback and then
	 * emptying each ViewGroup; AdapterViews are skipped because their removeAllViews throws
	 * UnsupportedOperationException.
	 */
	private void unbindDrawables(View view) {
		if (view.getBackground() != null)
			view.getBackground().setCallback(null);
		if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			((ViewGroup) view).removeAllViews();
		}
	}

	/*******************************************************************************
	 *******************************************************************************
	 *******************************************************************************
	 *******************************************************************************/

	public class LoadAppInfoAsync extends AsyncTask<Object, String, Boolean>{

		private static final String TAG = "LoadAppInfoAsync";
		Context mContext;
		
		pref.Blacklist blacklist;

		public LoadAppInfoAsync(Context pContext) {
			this.mContext = pContext;
		}
	
		
		@Override
		protected void onPreExecute() {
			// keep the screen on and lock the current orientation while loading
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			// Locking to the sensor variant of the current orientation keeps the screen from
			// switching orientation mid-load; onPostExecute releases the lock.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			
		}
		
		@Override
		protected Boolean doInBackground(Object... params) {
			
			long time = System.currentTimeMillis();
			// Cleared at the start so that a reload is not treated as finished until onPostExecute
			// sets the flag again.
			appLoaded = false;
			blacklist = new pref.Blacklist(getApplicationContext());
			Intent i = new Intent(Intent.ACTION_MAIN, null);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
			final int nPackages = installedApps.size();

			// When the package count equals that of the last complete load, the existing list is
			// kept and only re-sorted; otherwise one entry per package is appended to
			// mAppInfoList.
			if(nApp == nPackages){ //already loaded
			} else {
				int currentPackage = 1;
				for (ApplicationInfo appInfo : installedApps) {
					String packageName = appInfo.packageName;
					boolean inBlackList = false;
					if(blacklist.contains(packageName))
						inBlackList = true;
					
					// The AppInfo constructor looks up the label through PackageManager here, on
					// the background thread, while the icon waits until a row is drawn.
					mAppInfoList.add(new AppInfo(packageName, inBlackList));
					// For the third of 120 packages, the progress text is the loading string
					// followed by "  3/120".
					publishProgress(getResources().getString(R.string.loadingInfo) + "  " + currentPackage++ + "/" + nPackages);
					// Checked after each package, so a cancel from onStop stops within one entry
					// and leaves an empty list.
					if(isCancelled()){ // if the task was cancelled
						mAppInfoList.clear();
						return false;
					}
				}
				nApp = nPackages;
			}
			
			publishProgress(getResources().getString(R.string.sortingInfo));
			Collections.sort(mAppInfoList, new Comparator<AppInfo>() {

				@SuppressLint("DefaultLocale")
				@Override
				public int compare(AppInfo lhs, AppInfo rhs) {
					// Blacklisted apps come first, then each group is ordered by lower-cased
					// label; for example, blacklisted b and c with a not blacklisted sort as b, c,
					// a.
					if(lhs.isInBlackList == rhs.isInBlackList) // sort in alphabetic order
						return (lhs.label.toLowerCase().compareTo(rhs.label.toLowerCase()));
					else // put in blacklist on top
						return lhs.isInBlackList ? -1 : 1;
				}
			});

			Log.d(TAG, "Time elapsed "+(System.currentTimeMillis()-time));
			return true;
		}

		@Override
		protected void onCancelled(Boolean result) {
			// A cancelled run hands over false, or null if doInBackground returned nothing, and
			// either way only the list is redrawn.
			if(result == null || !result)
				lv.invalidate();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.d(TAG, "onPostExecute");
			// The adapter was built on mAppInfoList, so notifying the wrapped adapter is enough to
			// show the rows filled in the background.
			if(result){
				appLoaded = true;
				((AppInfoAdapter)((HeaderViewListAdapter)lv.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
				lv.invalidate();

				progressBar.setVisibility(View.GONE);
				loadingInfo.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				// If the options menu has not been created yet, the flag makes onCreateOptionsMenu
				// show the item instead.
				if(searchItem != null)
					searchItem.setVisible(true);
				else
					searchItemVisible = true;
			} else {
				mAppInfoList.clear();
				loadingInfo.setText("Error");
			}
			
			// Runs after success and failure alike, releasing the orientation lock and the
			// keep-screen-on flag set in onPreExecute.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			

		}

		@Override
		protected void onProgressUpdate(String... values) {
			loadingInfo.setText(values[0]);
		}
	}

	/**
	 * Holds an installed app's label and package; the icon is loaded on demand
	 * 
	 *
	 */
	public class AppInfo {

		/**
		 * Loads the label right away, so entries built in doInBackground are ready to be sorted by
		 * label.
		 */
		public AppInfo(String packageName, boolean isInBlackList) {
			this.packageName = packageName;
			this.isInBlackList = isInBlackList;
			loadResource();
		}
		
		public AppInfo(Drawable pIcon, String pAppPackage, String pAppName, boolean isInBlackList) {
			this.packageName = pAppPackage;
			this.label = pAppName;
			this.isInBlackList = isInBlackList;
		}
	
		String label;
		String packageName;
		boolean isInBlackList;
	
		public void loadResource(){

			ApplicationInfo info = null;
			// Looks the package up only when no label is set yet; a package that is no longer
			// installed gets its package name as its label instead.
			if (label == null)
			{
				try
				{
					info = pm.getApplicationInfo(packageName, 0);

				} catch(PackageManager.NameNotFoundException e)
				{
					label = packageName;
					Log.w("AppInfo", "No info available for " + packageName);
					return;
				}
				label = info.loadLabel(pm).toString();
			}


		}

		/**
		 * Fetched from PackageManager on every call, so each row bind loads the icon again; a
		 * missing package shows the ic_launcher_missing drawable.
		 */
		public Drawable getIconDrawable()
		{
			Drawable drawable;
			try
			{
				ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
				drawable = info.loadIcon(pm);
			} catch(PackageManager.NameNotFoundException e)
			{
				drawable = getResources().getDrawable(R.drawable.ic_launcher_missing);
			}

			return drawable;

		}

		/**
		 * This is also the text that the adapter's filter matches search queries against.
		 */
		public String toString(){
			return label != null ? label : packageName;
		}
	}

	public class MyPackageItemInfo extends PackageItemInfo{

		ApplicationInfo mAppInfo;

		protected void setApplicationInfo(ApplicationInfo pApplicationInfo){
			mAppInfo = pApplicationInfo;
		}
		@Override
		public ApplicationInfo getApplicationInfo() {
		return mAppInfo;
		}
	}
}

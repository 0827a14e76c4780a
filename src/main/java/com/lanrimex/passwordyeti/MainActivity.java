/*
 * Main screen of the password app. It opens the item database, shows the items in an expandable
 * list that keeps at most one group open, and enables Edit only while a group is expanded. Add,
 * edit, settings and about each open a dialog fragment that receives this activity and the shared
 * data source or settings. Password and local device ID derivation run on a background task, and
 * the result is handed back to the caller's callback on the UI thread.
 */
package com.lanrimex.passwordyeti;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ListActivity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.lanrimex.masterpassword.MPElementType;
import com.lanrimex.masterpassword.MasterKey;
import com.lanrimex.passwordyeti.database.Item;
import com.lanrimex.passwordyeti.database.ItemsDataSource;

public class MainActivity extends ListActivity {
	
	/**
	 * Shows a fixed text as three long toasts. It does nothing if the argument is not a Context.
	 */
	public void ygstishi(Object mcontext) {
		Context actContext;
		try {
			actContext = (Context)mcontext;
		} catch(Exception ex) {
			return;
		}
		Toast.makeText(actContext, "★吾爱破解论坛-云山客★", Toast.LENGTH_LONG).show();
		Toast.makeText(actContext, "★吾爱破解论坛-云山客★", Toast.LENGTH_LONG).show();
		Toast.makeText(actContext, "★吾爱破解论坛-云山客★", Toast.LENGTH_LONG).show();
	}

	private boolean           m_IsDemoVersion;
	private boolean           m_IsLargeLayout;
	private ItemsDataSource   m_Datasource;
	private Settings          m_Settings;
	private ItemExpandableListAdapter   m_ItemExpandableListAdapter;
	private ExpandableListView          m_ExpandableListView;
	private long              m_UIThreadId;
	
	public ItemsDataSource GetItemsDataSource() { return m_Datasource; }
	public ItemExpandableListAdapter GetExpandableListAdapter() { return m_ItemExpandableListAdapter; }
	public Settings GetSettings() { return m_Settings; }
	public boolean GetIsDemoVersion() { return m_IsDemoVersion; }
	
	// Preferences name
	public static final String PREFS_NAME = "PasswordYetiSettings";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		ygstishi(this);
		
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_main);
		
		// Saved so that ShowToast can tell whether it is running on the UI thread.
		m_UIThreadId = Thread.currentThread().getId();
		
		// What kind of layout are we using (tablet or smartphone)
		m_IsLargeLayout = true;
		m_IsDemoVersion = false;
		
		// Is it demo version
		if (getString(R.string.app_name).endsWith("PasswordYetiDemo")) m_IsDemoVersion = true;
				
		// Get UI object
		m_ExpandableListView = (ExpandableListView)findViewById(android.R.id.list);
		
		// Load settings
		m_Settings = new Settings(this, getSharedPreferences(PREFS_NAME, 0));
		
		// Create database connection
		m_Datasource = new ItemsDataSource(this);
		m_Datasource.open();
		
		// Create UI adapter
		m_ItemExpandableListAdapter = new ItemExpandableListAdapter(this, m_Datasource, m_ExpandableListView);
		
		// Set group expand listener
		m_ExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			@Override
			public void onGroupExpand(int groupPosition)
			{
				// Set expanded in adapter
				m_ItemExpandableListAdapter.SetExpandNewItem(true);
				
				// Set expanded in Android
				for (int i = 0; i < m_ItemExpandableListAdapter.getGroupCount(); i++)
				{
					if (m_ExpandableListView.isGroupExpanded(i)
						&& i != groupPosition)
					{
						m_ExpandableListView.collapseGroup(i);
					}
				}
				
				// Rebuilds the menu so that onPrepareOptionsMenu can enable or disable Edit again.
				invalidateOptionsMenu();  
			}
		});
		
		// Set group collapsed listener
		m_ExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener()
		{
			@Override
			public void onGroupCollapse(int groupPosition)
			{
				invalidateOptionsMenu();  
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	/**
	 * Edit is enabled only while some group is expanded. The expand and collapse listeners trigger
	 * this check through invalidateOptionsMenu.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
		boolean IsAnyExpanded = false;
		
		for (int i = 0; i < m_ItemExpandableListAdapter.getGroupCount(); i++)
		{
			if (m_ExpandableListView.isGroupExpanded(i))
			{
				IsAnyExpanded = true;
				break;
			}
		}
		
		MenuItem edit_item = menu.findItem(R.id.main_menu_edit_item);
		edit_item.setEnabled(IsAnyExpanded);
		
		return true;  
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// A null item makes the dialog create a new entry instead of editing an existing one.
		if (id == R.id.main_menu_add_item) {
			showDialogItem(null);
		}
		else if (id == R.id.main_menu_edit_item)
		{
			for (int i = 0; i < m_ItemExpandableListAdapter.getGroupCount(); i++)
			{
				if (m_ExpandableListView.isGroupExpanded(i))
				{
					// The group index is used directly as an index into getAllItems(), so the
					// adapter's group order must match that list's order.
					Item item_edit = m_Datasource.getAllItems().get(i);
					showDialogItem(item_edit);
					return true;
				}
			}
			return false;
		}
		else if (id == R.id.main_menu_settings) {
			showDialogSettings();
		}
		else if (id == R.id.main_menu_about) {
			showDialogAbout();
		}
		else if (id == R.id.main_menu_exit) {
			finish();
			// finish() closes the activity, and System.exit(0) then ends the whole process.
			System.exit(0);
		}
		else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}
	
	@Override
	protected void onResume()
	{
		// The data source is opened on every resume and closed on every pause, so it is closed
		// while the activity is not in front.
		m_Datasource.open();
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		m_Datasource.close();
		super.onPause();
	}
	
	private void showDialogItem(Item itemEdit)
	{
		// Create the fragment and show it as a dialog.
		FragmentManager fm = getFragmentManager();
		DialogFragment newFragment = new DialogFragmentItemEdit(MainActivity.this, m_Datasource, m_ItemExpandableListAdapter, itemEdit);

		// On a large layout the fragment appears as a floating dialog. Otherwise it is added over
		// the content view with a back-stack entry, so Back removes it.
		if (m_IsLargeLayout)
		{
			newFragment.show(fm, "Edit item");
		}
		else
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
		}
	}
	
	private void showDialogSettings()
	{
		// Create the fragment and show it as a dialog.
		FragmentManager fm = getFragmentManager();
		DialogFragment newFragment = new DialogFragmentSettings(MainActivity.this, m_Settings);

		if (m_IsLargeLayout)
		{
			newFragment.show(fm, "Settings");
		}
		else
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
		}
	}
	
	private void showDialogAbout()
	{
		// Create the fragment and show it as a dialog.
		FragmentManager fm = getFragmentManager();
		DialogFragment newFragment = new DialogFragmentAbout(MainActivity.this);
		
		if (m_IsLargeLayout)
		{
			newFragment.show(fm, "Settings");
		}
		else
		{
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(android.R.id.content, newFragment).addToBackStack(null).commit();
		}
	}
	
	/**
	 * Toasts are created on the UI thread. A call from any other thread is posted there with
	 * runOnUiThread.
	 */
	public void ShowToast(final int showToastId, final int Duration)
	{
		
		if (Thread.currentThread().getId() == m_UIThreadId)
		{
			Toast.makeText(MainActivity.this, showToastId, Duration).show();
		}
		else
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(MainActivity.this, showToastId, Duration).show();
				}
			});
		}
		
	}
	
	/**
	 * Starts the derivation and returns at once. computePasswordDone receives the resulting string
	 * later, on the UI thread.
	 */
	public void ComputePassword(IComputePasswordDone computePasswordDone, String UserName, String MasterPassword, String SiteName, MPElementType SiteType, int SiteCounter)
	{
		ShowToast(R.string.password_compute_password, Toast.LENGTH_LONG);
		
		ComputeMasterKeyTask computeMasterKeyTask = new ComputeMasterKeyTask(computePasswordDone, UserName, MasterPassword, SiteName, SiteType, SiteCounter);
		computeMasterKeyTask.execute();
	}
	
	public void ComputeLocalDeviceID(IComputeLocalDeviceIDDone computeLocalDeviceIDDone, String UserName, String MasterPassword, String SiteName, MPElementType SiteType, int SiteCounter)
	{
		ShowToast(R.string.password_compute_local_deviceid, Toast.LENGTH_LONG);

		ComputeMasterKeyTask computeMasterKeyTask = new ComputeMasterKeyTask(computeLocalDeviceIDDone, UserName, MasterPassword, SiteName, SiteType, SiteCounter);
		computeMasterKeyTask.execute();
	}
	
	/**
	 * Each constructor sets exactly one of the two callbacks, so onPostExecute calls only that
	 * one.
	 */
	private class ComputeMasterKeyTask extends AsyncTask<Void, Void, String >
	{
		private IComputePasswordDone   m_ComputePasswordDone;
		private IComputeLocalDeviceIDDone m_ComputeLocalDeviceIDDone;
		private String                m_UserName;
		private String                m_MasterPassword;
		private String                m_SiteName;
		private MPElementType          m_SiteType;
		private int                   m_SiteCounter;
		
		public ComputeMasterKeyTask(IComputePasswordDone computePasswordDone, String UserName, String MasterPassword, String SiteName, MPElementType SiteType, int SiteCounter)
		{
			m_ComputePasswordDone = computePasswordDone;
			m_ComputeLocalDeviceIDDone = null;
			m_UserName = UserName;
			m_MasterPassword = MasterPassword;
			m_SiteName = SiteName;
			m_SiteType = SiteType;
			m_SiteCounter = SiteCounter;
		}
		
		public ComputeMasterKeyTask(IComputeLocalDeviceIDDone computeLocalDeviceIDDone, String UserName, String MasterPassword, String SiteName, MPElementType SiteType, int SiteCounter)
		{
			m_ComputePasswordDone = null;
			m_ComputeLocalDeviceIDDone = computeLocalDeviceIDDone;
			m_UserName = UserName;
			m_MasterPassword = MasterPassword;
			m_SiteName = SiteName;
			m_SiteType = SiteType;
			m_SiteCounter = SiteCounter;
		}
		
		@Override
		protected String doInBackground(Void... params)
		{
			// Key derivation and site encoding run here, off the UI thread.
			MasterKey   masterKey = new MasterKey(m_UserName, m_MasterPassword);
			return masterKey.encode(m_SiteName, m_SiteType, m_SiteCounter);
		}

		@Override protected void onPostExecute(String EncodedPassword)
		{
			if (m_ComputePasswordDone != null)
			{
				m_ComputePasswordDone.ComputePasswordDone(EncodedPassword);
			}
			
			if (m_ComputeLocalDeviceIDDone != null)
			{
				m_ComputeLocalDeviceIDDone.ComputeLocalDeviceIDDone(EncodedPassword);
			}
		}
	}
}

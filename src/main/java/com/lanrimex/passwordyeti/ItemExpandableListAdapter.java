/*
 * Binds the items from ItemsDataSource to an ExpandableListView. Each item is a group row with its
 * name and a delete icon, and it has exactly one child row with URL, login, password and action
 * icons. Each action icon wraps the item in a RunnableGetMasterpassword: URL and login actions run
 * it at once, while password actions pass it through Settings.DoGetMasterpassword. A one-shot
 * layout listener measures the label and icon columns, stretches the text views to the screen
 * width and saves those widths in Settings for later rows. Deleting an item collapses all groups,
 * removes the item from the data source and reloads the list through update.
 */
package com.lanrimex.passwordyeti;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrimex.passwordyeti.database.Item;
import com.lanrimex.passwordyeti.database.ItemsDataSource;

import java.util.List;

@SuppressWarnings("unused")
public class ItemExpandableListAdapter extends BaseExpandableListAdapter
 {
  /**
   * Snapshot of all items from the data source. Group positions index into it, and only update
   * replaces it.
   */
  private List<Item> m_ListItems;
  private ItemsDataSource m_Datasource;
  private MainActivity m_MainActivity;
  private ExpandableListView m_ExpandableListView;
  /**
   * While true, the next child row built masks its password and clears the flag. It starts true
   * and SetExpandNewItem can set it again.
   */
  private boolean m_ExpandNewItem;
  
	/**
	 * Queries the data source at once and attaches itself to the list view, so the data source has
	 * to be able to return items before the adapter is built.
	 */
	public ItemExpandableListAdapter(MainActivity MainActivity,ItemsDataSource Datasource,
			                              ExpandableListView ExpandableListView)
   {
		m_MainActivity=MainActivity;
		m_Datasource=Datasource;
		m_ExpandableListView=ExpandableListView;
		m_ExpandNewItem=true;
		m_ListItems=m_Datasource.getAllItems();
		m_ExpandableListView.setAdapter(this);
	}
	
	//ExpandableListAdapter
	public void SetExpandNewItem(boolean ExpandNewItem)
	 {
	  m_ExpandNewItem=ExpandNewItem;
	 }
	
	@Override
	public Object getChild(int groupPosition, int childPosition) 
	 {
		// Every group has a single child, and that child is the item itself, so childPosition is
		// not used.
		return m_ListItems.get(groupPosition); 
	 }

	@Override
	public long getChildId(int groupPosition, int childPosition) 
	 {
		// With one child per group, this is always 0.
		return childPosition;
	 }
	
	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
	 {
    // Recycled rows keep their inflated layout, and only a null convertView makes a new one. The
    // delete listener and the name are set on every bind, so a reused row acts on its current
    // position.
    if (convertView==null) 
     {    	
      LayoutInflater infalInflater=(LayoutInflater)m_MainActivity
                                             .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView=infalInflater.inflate(R.layout.password_item, null);  
     }
    ImageView delete=(ImageView)convertView.findViewById(R.id.imageViewDeleteItem);
    delete.setOnClickListener(new View.OnClickListener() 
                              {
                               @Override
                               public void onClick(View v)
                                {
                                 AlertDialog.Builder builder=new AlertDialog.Builder(m_MainActivity);
                                 builder.setTitle(R.string.dialog_deleteitem_title);
                                 String Ask=m_MainActivity.getString(R.string.dialog_deleteitem_ask);
                                 // The dialog text is a resource string with the item name put in
                                 // place of the marker xxx_delete_item_xxx.
                                 String AskItem=Ask.replace("xxx_delete_item_xxx",m_ListItems.get(groupPosition).GetName());
                                 builder.setMessage(AskItem);
                                 // Back does not dismiss the confirmation; only OK or Cancel close
                                 // it.
                                 builder.setCancelable(false);
                                 builder.setPositiveButton(R.string.dialog_OK, 
                                                            new DialogInterface.OnClickListener() 
                                                             {
                                                              public void onClick(DialogInterface dialog,int id)
                                                               {
                                                                // Collapsing runs over the old list's positions and
                                                                // count. The item is then deleted, and update
                                                                // reloads from the data source and rebinds without
                                                                // it.
                                                                collapseAll();
                                                                // groupPosition is the position captured when this
                                                                // row was last bound.
                                                                m_Datasource.deleteItem(m_ListItems.get(groupPosition));
                                                                update();
                                                               }
                                                             }
                                                          )
                                         .setNegativeButton(R.string.dialog_Cancel, 
                                                            new DialogInterface.OnClickListener() 
                                                             {
                                                              public void onClick(DialogInterface dialog,int id)
                                                               {
                                                                dialog.cancel();
                                                               }
                                                             }
                                                           );
                                 AlertDialog alertDialog=builder.create();
                                 alertDialog.show();
                                }
                              }
                            );
	  Item item=getGroup(groupPosition);
	  TextView textViewItem=(TextView)convertView.findViewById(R.id.itemName);
	  textViewItem.setTypeface(null, Typeface.BOLD);
	  textViewItem.setText(item.GetName());
		return convertView;
    }

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
	 {
    LayoutInflater inflater=m_MainActivity.getLayoutInflater();
	  // A recycled child row skips inflation, so the log line marks only new inflations.
	  if (convertView==null)
	   {
      Log.i("PasswordYeti","ItemExpandableListAdapter getChildView() create convertView");
	    convertView=inflater.inflate(R.layout.password_item_expanded, null); 
	   }    
    final TextView textViewURL=(TextView)convertView.findViewById(R.id.textURL);
	  final TextView textViewLogin=(TextView)convertView.findViewById(R.id.textLogin);
	  final TextView textViewPassword=(TextView)convertView.findViewById(R.id.textPassword);
	  //
	  if (m_MainActivity.GetSettings().GetLayoutItemTextViewWidthURL()>0)
	   textViewURL.setWidth(m_MainActivity.GetSettings().GetLayoutItemTextViewWidthURL());	  
    // As with the URL above, a stored width above zero is applied at once, so a new row starts at
    // the width measured by an earlier layout pass. Zero or less keeps the layout's own width.
    if (m_MainActivity.GetSettings().GetLayoutItemTextViewWidthLogin()>0)
     textViewLogin.setWidth(m_MainActivity.GetSettings().GetLayoutItemTextViewWidthLogin());
	  if (m_MainActivity.GetSettings().GetLayoutItemTextViewWidthPassword()>0)
	   textViewPassword.setWidth(m_MainActivity.GetSettings().GetLayoutItemTextViewWidthPassword());
	  //
	  if (m_ExpandNewItem)
	   {
	    // Cleared here, so only the first child row built after the flag was set is masked. Later
	    // binds keep what the password view showed, whether clear or masked.
	    m_ExpandNewItem=false;
	    textViewPassword.setText("********");
	    // The unlock icon compares against this exact input type to tell a masked password from a
	    // shown one.
	    textViewPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
	   }
	  //
	  ImageView imageViewSendURL=(ImageView)convertView.findViewById(R.id.imageViewButtonSendURL);
	  imageViewSendURL.setOnClickListener(
	                                      new View.OnClickListener() 
	                                       {
                                          @Override
                                          public void onClick(View v) 
                                           {
                                            RunnableGetMasterpassword runnableGetMasterpassword=
                                              new RunnableGetMasterpassword(m_MainActivity,
                                                                            RunnableGetMasterpassword.RunnableGetMasterpasswordType_SendURL,getGroup(groupPosition));
                                            // The URL is sent without asking for the master
                                            // password: run() is called directly, in this thread.
                                            runnableGetMasterpassword.run();
                                           }
                                         }
                                      );
	  ImageView imageViewSendLogin=(ImageView)convertView.findViewById(R.id.imageViewButtonSendLogin);
	  imageViewSendLogin.setOnClickListener(
                                          new View.OnClickListener()
                                           {
                                            @Override
                                            public void onClick(View v)
                                             {
                                              RunnableGetMasterpassword runnableGetMasterpassword=
                                                new RunnableGetMasterpassword(m_MainActivity,
                                                                              RunnableGetMasterpassword.RunnableGetMasterpasswordType_SendLogin,getGroup(groupPosition));
                                              // Like the URL, the login is sent directly, without
                                              // going through DoGetMasterpassword.
                                              runnableGetMasterpassword.run();
                                             }
                                           }
                                        );
   	ImageView imageViewSendPassword=(ImageView)convertView.findViewById(R.id.imageViewButtonSendPassword);
  	imageViewSendPassword.setOnClickListener(
                                             new View.OnClickListener()
                                              {
                                               @Override
                                               public void onClick(View v)
                                                {
                                                 RunnableGetMasterpassword runnableGetMasterpassword=
                                                   new RunnableGetMasterpassword(m_MainActivity,
                                                                                 RunnableGetMasterpassword.RunnableGetMasterpasswordType_SendPassword,getGroup(groupPosition));
                                                 // The password actions are not run here. The
                                                 // runnable goes to Settings.DoGetMasterpassword
                                                 // instead.
                                                 m_MainActivity.GetSettings().DoGetMasterpassword(runnableGetMasterpassword);
                                                }
                                              }
                                            );
  	ImageView imageViewSendLoginAndPassword=
  	           (ImageView)convertView.findViewById(R.id.imageViewButtonSendLoginAndPassword);
  	imageViewSendLoginAndPassword.setOnClickListener(
                                                   new View.OnClickListener()
                                                    {
                                                     @Override
                                                     public void onClick(View v)
                                                      {
                                                       RunnableGetMasterpassword runnableGetMasterpassword=
                                                         new RunnableGetMasterpassword(m_MainActivity,
                                                                                       RunnableGetMasterpassword.RunnableGetMasterpasswordType_SendLoginAndPassword,
                                                                                       getGroup(groupPosition));
                                                       m_MainActivity.GetSettings().DoGetMasterpassword(runnableGetMasterpassword);
                                                      }
                                                    }
                                                  );
             
  	ImageView imageViewUnlock=(ImageView)convertView.findViewById(R.id.imageViewButtonPasswordUnlock);
  	imageViewUnlock.setOnClickListener(
  	                                   new View.OnClickListener() 
  	                                    {
                                         @Override
                                         public void onClick(View v) 
                                          {
                                           // Any input type other than the masked one, such as the
                                           // one set when the password is shown, counts as
                                           // unmasked and is masked again in the else branch.
                                           if (textViewPassword.getInputType()==
                                               (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD))
                                            {
                                             RunnableGetMasterpassword runnableGetMasterpassword=
                                               new RunnableGetMasterpassword(m_MainActivity,
                                                                             RunnableGetMasterpassword.RunnableGetMasterpasswordType_SetTextView,
                                                                             getGroup(groupPosition));

                                             // The runnable is given this text view as its target,
                                             // which matches the SetTextView action type.
                                             runnableGetMasterpassword.SetTextView(textViewPassword);
                                             m_MainActivity.GetSettings().DoGetMasterpassword(runnableGetMasterpassword);
                                            }
                                           else
                                            {
                                             // Masking again needs no master password: the text
                                             // becomes the placeholder and the input type returns
                                             // to the masked value.
                                             textViewPassword.setText("********");
                                             textViewPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
                                            }
                                          }
                                        }
  	                                 );
    //
    GridLayout gl=(GridLayout)convertView;
    // isAlive keeps the listener from being added to an observer that is no longer valid, which
    // would throw.
    ViewTreeObserver vto=gl.getViewTreeObserver();
    if(vto.isAlive())
     {
      // A new listener is added on every bind. Each one removes itself after a run in which the
      // grid was found.
      vto.addOnGlobalLayoutListener 
                         (new ViewTreeObserver.OnGlobalLayoutListener() 
                           {
                            @SuppressLint("NewApi")
                            @Override
                            public void onGlobalLayout() 
                             {
                              Log.i("PasswordYeti","ItemExpandableListAdapter getChildView() onGlobalLayout()");
                              // The grid is looked up from the activity, not from convertView, so
                              // this finds the first view with that id in the activity's view
                              // hierarchy.
                              GridLayout gl=(GridLayout)m_MainActivity.findViewById(R.id.GridLayoutItemExpanded);
                              // If the grid is not found, nothing is measured and the listener
                              // stays registered for the next layout pass.
                              if(gl!=null)  
                               {
                                // Measure label and button columns, then stretch the text views to the screen width
                                int WidthCol0=0;
                                int WidthCol2=0;
                                int WidthCol3=0;
                                int WidthCol4=0;
                                // Column 0 holds the labels, column 2 the unlock icon, column 3
                                // the send-login and send-password icons, and column 4 the
                                // send-URL and send-login-and-password icons. Each width is the
                                // widest view found in that column.
                                for (int i2=0; i2<gl.getChildCount(); i2++) 
                                 { 
                                  View view=gl.getChildAt(i2);
                                  int id=view.getId();
                                  if ((id==R.id.textViewLabelURL)||
                                      (id==R.id.textViewLabelLogin)||
                                      (id==R.id.textViewLabelPassword))
                                   WidthCol0=Math.max(WidthCol0,view.getWidth());
                                  else if ((id==R.id.imageViewButtonSendURL)||
                                           (id==R.id.imageViewButtonSendLoginAndPassword))
                                   WidthCol4=Math.max(WidthCol4,view.getWidth());
                                  else if ((id==R.id.imageViewButtonSendLogin)||
                                           (id==R.id.imageViewButtonSendPassword))
                                   WidthCol3=Math.max(WidthCol3,view.getWidth());
                                  else if (id==R.id.imageViewButtonPasswordUnlock)
                                   WidthCol2=Math.max(WidthCol2,view.getWidth());
                                 }
                                // The item is read when the layout runs, using the position
                                // captured at bind time.
                                Item item=getGroup(groupPosition);
                                Point size=new Point();
                                m_MainActivity.getWindowManager().getDefaultDisplay().getSize(size);
                                // This is the width of the default display in pixels, not the
                                // width of the list view.
                                int screenWidth=size.x;
                                for (int i2=0; i2<gl.getChildCount(); i2++) 
                                 { 
                                  int id=gl.getChildAt(i2).getId();
                                  if(id==R.id.textURL)
                                   {
                                    TextView textView=(TextView)gl.getChildAt(i2);
                                    // The URL spans all but the label column and the last icon
                                    // column, for example 1080 - 200 - 120 = 760. It is never made
                                    // narrower than its current width.
                                    int Width=Math.max(textView.getWidth(),screenWidth-WidthCol0-WidthCol4);
                                    // The URL and login text are filled in only here, after
                                    // layout; the password text is left as it was bound.
                                    textView.setText(item.GetURL());
                                    GridLayout.LayoutParams textViewLayoutParams=
                                                                (GridLayout.LayoutParams)textView.getLayoutParams();
                                    textViewLayoutParams.width=Width;
                                    // Saved so that the next child row starts at this width before
                                    // any layout runs.
                                    m_MainActivity.GetSettings().SetLayoutItemTextViewWidthURL(Width);
                                    textView.setLayoutParams(textViewLayoutParams);
                                    Log.i("PasswordYeti","ItemExpandableListAdapter getChildView() textURL Width = "+Integer.toString(Width));
                                   }
                                  else if (id==R.id.textLogin)
                                   {
                                    TextView textView=(TextView)gl.getChildAt(i2);
                                    // The login also leaves room for column 3, for example 1080 -
                                    // 200 - 120 - 120 = 640.
                                    int Width=Math.max(textView.getWidth(),screenWidth-WidthCol0-WidthCol3-WidthCol4);
                                    textView.setText(item.GetLogin());
                                    GridLayout.LayoutParams textViewLayoutParams=
                                                                (GridLayout.LayoutParams)textView.getLayoutParams();
                                    textViewLayoutParams.width=Width;
                                    m_MainActivity.GetSettings().SetLayoutItemTextViewWidthLogin(Width);
                                    textView.setLayoutParams(textViewLayoutParams);
                                   }
                                  else if (id==R.id.textPassword)
                                   {
                                    TextView textView=(TextView)gl.getChildAt(i2);
                                    // The password also leaves room for the unlock column, for
                                    // example 640 - 100 = 540 with an unlock column of 100.
                                    int Width=Math.max(textView.getWidth(),
                                                       screenWidth-WidthCol0-WidthCol2-WidthCol3-WidthCol4);
                                    GridLayout.LayoutParams textViewLayoutParams=
                                                                (GridLayout.LayoutParams)textView.getLayoutParams();
                                    textViewLayoutParams.width=Width;
                                    m_MainActivity.GetSettings().SetLayoutItemTextViewWidthPassword(Width);
                                    textView.setLayoutParams(textViewLayoutParams);                                                               
                                   }
                                 }
                                // Persists the three widths stored above.
                                m_MainActivity.GetSettings().CommitLayout();
                                // removeOnGlobalLayoutListener exists only from API level 16, so
                                // older devices use the deprecated removeGlobalOnLayoutListener.
                                if (Build.VERSION.SDK_INT<16)
                                 removeLayoutListenerPre16(gl.getViewTreeObserver(),this);
                                else
                                 removeLayoutListenerPost16(gl.getViewTreeObserver(),this);
                               }
                             }
                           }
                         );
     }
		return convertView;	
	 }
	
	@SuppressWarnings("deprecation")
  private void removeLayoutListenerPre16(ViewTreeObserver observer, 
	                                 ViewTreeObserver.OnGlobalLayoutListener listener) 
	 {
	  observer.removeGlobalOnLayoutListener(listener);
	 }

	@SuppressLint("NewApi")
  @TargetApi(16)
	private void removeLayoutListenerPost16(ViewTreeObserver observer, 
	                                          ViewTreeObserver.OnGlobalLayoutListener listener) 
	 {
	  observer.removeOnGlobalLayoutListener(listener);
	 }
	
	@Override
	public int getChildrenCount(int groupPosition) 
	 {
    // Each item has exactly one detail row.
    return 1;
   }

	@Override
	public Item getGroup(int groupPosition) 
	 {
		return m_ListItems.get(groupPosition);
	 }

	@Override
	public int getGroupCount() 
	 {
	  return m_ListItems.size();
	 }

	@Override
	public long getGroupId(int groupPosition) 
	 {
    return m_ListItems.get(groupPosition).GetId();
   }

	/**
	 * Group ids are the items' database ids, so they follow an item when others are added or deleted.
	 */
	@Override
	public boolean hasStableIds() 
	 {
		return true;
   }

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) 
	 {
		return true;
   }
	
	/**
	 * Walks every group position in the current list and collapses the open ones. Groups already
	 * closed are left alone.
	 */
	public void collapseAll()
	 {
	  // Collapse previously expanded item 
	  for (int g=0; g<getGroupCount(); g++)
	   {
	    if (m_ExpandableListView.isGroupExpanded(g))
       m_ExpandableListView.collapseGroup(g);
	   }
	 }
	
	public void update()
	 {
	  // Replaces the snapshot with a fresh full read instead of editing it, then notifies the list
	  // view so it rebinds its rows.
	  m_ListItems=m_Datasource.getAllItems();
    notifyDataSetChanged();
	 }
 }

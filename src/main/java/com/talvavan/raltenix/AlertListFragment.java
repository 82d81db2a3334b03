/*
 * Shows stored alerts from the activity's database in one list and service-buffered messages in a
 * second list, inside a container that swaps between two inflated layouts. reloadAlerts recomputes
 * the start of today and whether the service is running, then swaps in a fresh cursor, so
 * AlertCursorAdapter can color, decode and dim each row. Tapping a stored alert goes through
 * selectAlert, which marks it viewed, reloads and notifies the host through AlertCallbacks.
 * Tapping a message opens a dialog that may delete it. Vertical swipes or a click on the container
 * switch layouts, and each switch re-reads the service state into the on/off switch. The host must
 * be an AlertListActivity implementing AlertCallbacks.
 */
package com.talvavan.raltenix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.raltenix.support.AlertCategories;
import app.raltenix.support.DelimitedMap;

public class AlertListFragment extends Fragment implements AdapterView.OnItemLongClickListener {
	private static String LOG_TAG = "AlertsList";
	
	/**
	 * Static, so the selection is shared by every instance and survives recreation of the
	 * fragment; -1 means no alert is selected.
	 */
	private static int selectedAlertId = -1;
	private static AlertCallbacks NO_OP_CALLBACKS = new AlertCallbacks() {
		@Override public void onAlertChanged(String id) { }
	};
	
	/**
	 * Never null: holds the host while attached and falls back to the no-op implementation after
	 * detach, so calls need no null check.
	 */
	private AlertCallbacks callbacks = NO_OP_CALLBACKS;
	private AlertDatabase alertStore;

	public	interface AlertCallbacks {
		void onAlertChanged(String id);
	}
	
	private AlertCursorAdapter cursorAdapter;
	private AlertAdapter alertAdapter;
	
	/**
	 * List position marked as checked; saved and restored across recreation through the
	 * "activated_position" key.
	 */
	private int activatedPosition = ListView.INVALID_POSITION;
	
	/**
	 * Both are set by reloadAlerts and read by bindRow for each row: local midnight in epoch
	 * millis, and whether rows before it are dimmed.
	 */
	long todayStartMillis= 0;
	boolean dimOldAlerts= false;
	
	/**
	 * Only valid after onCreateView has returned a view; before that getView() is null and this
	 * throws.
	 */
	private ListView getListView()
	{
		return getView().findViewById(R.id.alerts_list);
	}
	
	/**
	 * Tells toggleLayout which of the two layouts to show next.
	 */
	private boolean showingDefaultLayout= true;

	// switchable layouts
	
	public View defaultLayoutView= null;
	public View alternateLayoutView= null;
	/**
	 * Whichever of the two layout views is attached to the container; every switch lookup searches
	 * inside it.
	 */
	public View currentLayoutView= null;
	
	private void onContainerClick(View view)
	{
		toggleLayout();
	}
	
	/**
	 * Turns scroll gestures into four swipe callbacks whose return value is returned from onTouch,
	 * so a subclass decides whether the touch is consumed.
	 */
	public abstract class SwipeTouchListener implements View.OnTouchListener {
	    private final GestureDetector gestureDetector;
	
	    public SwipeTouchListener(Context ctx){
	        gestureDetector = new GestureDetector(ctx, new ScrollGestureListener());
	    }
	
	    public boolean onTouch(View v, MotionEvent event) {
	        return gestureDetector.onTouchEvent(event);
	    }
	
	    private final class ScrollGestureListener extends GestureDetector.SimpleOnGestureListener {
	
	        private final String tag = ScrollGestureListener.class.getSimpleName();
	        
	        /**
	         * onScroll fires repeatedly during one drag, and the distance is measured from the
	         * down event, so one drag can call the same handler many times. Only the dominant axis
	         * counts, and it must exceed 50 pixels. For example, diffX 30 and diffY -80 is
	         * vertical, over the threshold and negative, so onSwipeUp runs.
	         */
	        @Override
	        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
	            
	            try {
	                float diffY = e2.getY() - e1.getY();
	                float diffX = e2.getX() - e1.getX();
	                
	                if (Math.abs(diffX) > Math.abs(diffY)) {
	                    
	                	if (Math.abs(diffX) > 50) {
	                        
	                		if (diffX > 0) {
	                            return onSwipeRight();
	                        } else {
	                            return onSwipeLeft();
	                        }
	                    }
	                    
	                } else {
	                	
	                    if (Math.abs(diffY) > 50) {
	                        
	                    	if (diffY > 0) {
	                            return onSwipeDown();
	                        } else {
	                            return onSwipeUp();
	                        }
	                    }
	                }
	                
	            } catch(Exception exception) {
	                
	            	// Any exception while reading the events is logged and the scroll reports
	            	// false, leaving the touch unconsumed.
	            	Log.e(tag, exception.getMessage());
	            }
	            
	            return false;
	        }
	    }

	    public abstract boolean onSwipeDown();

	    public abstract boolean onSwipeLeft();

	    public abstract boolean onSwipeRight();

	    public abstract boolean onSwipeUp();
	}
	
	/**
	 * Returning true consumes move events, so the switch gets down and up but never drags; the
	 * second helper behaves the same way.
	 */
	private static boolean isScrollMove(View v, MotionEvent event) {
	     return event.getActionMasked() == MotionEvent.ACTION_MOVE;
	} 
	
	private static boolean isScrollMoveSwitch(View v, MotionEvent event) {
	     return event.getActionMasked() == MotionEvent.ACTION_MOVE;
	}

	
	/**
	 * An invalid position clears the check on the old position instead of setting a new one; the
	 * field is then updated in both cases.
	 */
	private void setActivatedPosition(int position) {
		
		if (position == ListView.INVALID_POSITION)
			getListView().setItemChecked(activatedPosition, false);
		else
			getListView().setItemChecked(position, true);

		activatedPosition = position;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved for an invalid position, so the restore step in onViewCreated finds no
		// key and skips.
		if (activatedPosition != ListView.INVALID_POSITION)
			outState.putInt("activated_position", activatedPosition);
	}

	/** gestione degli eventi, layout quadro o lista */
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		super.onViewCreated(view, savedInstanceState);
		
		// The cursor list holds stored alerts; the row's "_id" column, not the list position,
		// identifies the alert passed to selectAlert.
		ListView list = getListView();
		list.setAdapter(cursorAdapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View itemView, int position, long id) {
				Cursor item= (Cursor)getListView().getItemAtPosition(position);

				int alertId= item.getInt(item.getColumnIndex("_id"));
				selectAlert(alertId);
			}
		});
		
		// The long click goes to onItemLongClick, which returns true so the short click handler
		// doesn't also run.
		list.setOnItemLongClickListener(this);

		// The second list shows AlertService messages, not database rows.
		ListView alertlist = getView().findViewById(R.id.alertsList);
		alertlist.setAdapter(alertAdapter);
		
		alertlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			// The message TextView only exists once the dialog is shown, so this runs from the
			// show listener; without LinkMovementMethod the links added by Linkify can't be
			// tapped.
			private static void enableLinkMovement(AlertDialog dialog, DialogInterface di) {
				
				TextView view= dialog.findViewById(android.R.id.message);
				
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}
			
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				
				// The item is read through the alertAdapter field at tap time, so an adapter
				// installed later by setAlerts is used.
				final AlertService.Message message = (AlertService.Message) alertAdapter.getItem(position);

				if (message == null) {
					
					return;
				}
				
				int icon;
				String title = "";
				String text = "";
				
				int type = message.type;
				
				// Type picks a fallback title and icon: 0 gives the alert label, 1 the download
				// label, 2 the visura label, and any other value an empty title with an error
				// icon.
				switch (type) {
				
					case 0:
						
						title= getActivity().getResources().getString(R.string.alertLabel);
						icon= android.R.drawable.ic_dialog_info;
						break;
		
					case 1:

						title = getActivity().getResources().getString(R.string.downloadLabel);
						icon = android.R.drawable.ic_dialog_alert;
						break;

					case 2:
						
						title= getActivity().getResources().getString(R.string.visuraLabel);
						icon= android.R.drawable.ic_dialog_alert;
						break;
					
					default:
	
						title = "";
						icon = android.R.drawable.stat_notify_error;
						break;
				}
				
				// A non-empty title or text from the message wins over the fallback; the text
				// fallback is always empty.
				final String sTitle = (!message.title.isEmpty() ? message.title : title);		
				final String sText = (!message.text.isEmpty() ? message.text : text);
				final SpannableString dialogMessage = new SpannableString(sText);
				
				// Web addresses and email addresses in the text become clickable spans.
				Linkify.addLinks(dialogMessage, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				
				final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.alertDialogTheme);

				dialogBuilder.setTitle(sTitle).setMessage(dialogMessage).setIcon(icon).setNegativeButton(R.string.Relabel, null);

				// Type 2 messages get no delete button, only the negative button.
				if (message.type != 2)
				{
					// Deletion removes the message from the adapter and has the activity delete
					// the message whose uuid is message.key.
					dialogBuilder.setPositiveButton(R.string.deleteLabel, new DialogInterface.OnClickListener() {
	
						public void onClick(DialogInterface dialog, int which) {
							
							alertAdapter.remove(message);
							AlertListActivity listActivity= getAlertActivity();
							listActivity.deleteMessage(message.key);
						}
					});
				}
				
				AlertDialog dialog = dialogBuilder.create(); 
				dialog.setOnShowListener(di-> enableLinkMovement(dialog, di));
				dialog.show();
			}
		});

		/** switchable layout */
		
		ViewGroup container= getView().findViewById(R.id.alertsFragmentContainer);
		 
		// Swipes on the container switch layouts; a plain click toggles them.
		container.setOnTouchListener(new FragmentSwipeListener(this, getAlertActivity()));
		container.setOnClickListener(clicked->onContainerClick(clicked));
		
		// layout default
		showDefaultLayout();
		
		// Restored after the default layout is built, and only if a position was saved.
		if (savedInstanceState != null && savedInstanceState.containsKey("activated_position")) {
			
			setActivatedPosition(savedInstanceState.getInt("activated_position"));
		}

		// show messages buffered by the service
		ArrayList<AlertService.Message> buffer= AlertService.copyMessages();

		// Messages already buffered by the service replace the empty adapter built in onCreate.
		if (buffer != null) {
		
			setAlerts(buffer);
		}

		// Searched in the whole activity, so it finds the switch of whichever layout is attached.
		SwitchCompat switchComp= getActivity().findViewById(R.id.alertSwitch);
		
		if (switchComp != null)
		{
			switchComp.setOnTouchListener((view1,event)->isScrollMove(view1, event));
		}
	}
	
	public void enableSwitch(boolean enabled)
	{
		if (currentLayoutView == null) return;
		
		SwitchCompat switchComp= currentLayoutView.findViewById(R.id.alertSwitch);
		
		if (switchComp == null) return;
		
		switchComp.setEnabled(enabled);
	}
	
	public View getCurrentView()
	{
		return currentLayoutView;
	}
	
	/**
	 * Assumes the host is an AlertListActivity; onAttach only checks for AlertCallbacks.
	 */
	AlertListActivity	getAlertActivity()
	{
		return (AlertListActivity)getActivity();
	}
	
	/**
	 * Example: at 15:42:10.123 local time the four set calls give 00:00:00.000 the same day, whose
	 * epoch millis bindRow compares rows against.
	 */
	public void reloadAlerts()
	{
		Calendar todayStart= new GregorianCalendar();
		
		todayStart.set(Calendar.HOUR_OF_DAY, 0);
		todayStart.set(Calendar.MINUTE, 0);
		todayStart.set(Calendar.SECOND, 0);
		todayStart.set(Calendar.MILLISECOND, 0);
		
		todayStartMillis= todayStart.getTimeInMillis();
		// Old rows are dimmed only while the service is running.
		dimOldAlerts= AlertListActivity.isServiceRunning(getAlertActivity());
		
		// Changing the cursor makes the list rebind every visible row through AlertCursorAdapter
		// with the new day boundary and selection; the previous cursor is closed.
		Cursor alertCursor = alertStore.queryAlerts();
		cursorAdapter.changeCursor(alertCursor);		
	}
	
	/**
	 * Re-reads the service state into the switch of the current layout and blocks drag events on
	 * it.
	 */
	public void refreshSwitch()
	{
		View view= currentLayoutView;
		
		if (view == null) return;

		final SwitchCompat switchComp= view.findViewById(R.id.alertSwitch);
		
		if (switchComp == null) return;

		switchComp.setOnTouchListener((viewObj,event)->isScrollMoveSwitch(viewObj, event));
		switchComp.setChecked(AlertListActivity.isServiceRunning(getAlertActivity()));
	}
	
	/**
	 * The switch stays disabled until the outcome is known, so repeated taps can't start
	 * overlapping requests.
	 */
	void onSwitchClicked(View view)
	{
			if (currentLayoutView == null) return;
			
			final AlertListActivity alertActivity= getAlertActivity();
			final SwitchCompat switchComp= currentLayoutView.findViewById(R.id.alertSwitch);
			
			if (switchComp == null) return;
			
			boolean enabled= switchComp.isChecked();
			
			switchComp.setEnabled(false);
			
			// While running, turning off needs confirmation; Yes asks the activity to act and
			// unchecks, No restores the service state.
			if (AlertListActivity.isServiceRunning(alertActivity)) {
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.alertDialogTheme);
				
				builder.setTitle(R.string.app_name)
					 .setMessage(R.string.quit_app_question)
					 .setIcon(android.R.drawable.ic_dialog_alert)
					 .setPositiveButton(R.string.yesLabel, new DialogInterface.OnClickListener() {
		
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								alertActivity.onStartClicked(switchComp);
								switchComp.setChecked(false);
							}
					 })
					 .setNegativeButton(R.string.noLabel, new DialogInterface.OnClickListener() {
						 
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								switchComp.setChecked(AlertListActivity.isServiceRunning(alertActivity));
								switchComp.setEnabled(true);
							}
				     })
				     .setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							// Dismissing the dialog, including through either button, re-reads the
							// service state and re-enables the switch, so the Yes path is
							// re-enabled here.
							@Override
							public void onDismiss(DialogInterface dialog) {
									
									switchComp.setChecked(AlertListActivity.isServiceRunning(alertActivity));
									switchComp.setEnabled(true);
							}
				     })
					 .show();
			}
			else {
				
				// When not running, the switch is checked only if the activity reports the start
				// succeeded; it is re-enabled either way.
				if (alertActivity.onStartClicked(switchComp)) {
					
					switchComp.setChecked(true);
				}
				
				switchComp.setEnabled(true);
			}
	}
	
	/**
	 * Single choice mode is what lets setActivatedPosition show a checked row.
	 */
	public void setChoiceModeEnabled(boolean inChoiceMode) {
		
		getListView().setChoiceMode(inChoiceMode ? AbsListView.CHOICE_MODE_SINGLE : AbsListView.CHOICE_MODE_NONE);
	}
	
	
	/**
	 * Both layout methods clear the container, inflate their layout only on first use and reuse it
	 * later. currentLayoutView must be set before checkStatus and refreshSwitch, which look up
	 * views inside it.
	 */
	public void showAlternateLayout()
	{
		SwipeViewGroup container= getView().findViewById(R.id.alertsFragmentContainer);
		container.removeAllViews();
		
		if (currentLayoutView != null)
		{
			currentLayoutView= null;
		}

		if (alternateLayoutView == null)
		{
			alternateLayoutView= getActivity().getLayoutInflater().inflate(R.layout.container_fragment_table_layout, container, false);
		}
		
		container.addView(alternateLayoutView);
		currentLayoutView= alternateLayoutView;
 		showingDefaultLayout= false;
 		
 		AlertListActivity listActivity= getAlertActivity();
 		listActivity.checkStatus(currentLayoutView);
 		refreshSwitch();
	}
	
	public void showDefaultLayout()
	{
		SwipeViewGroup container= getView().findViewById(R.id.alertsFragmentContainer);
		container.removeAllViews();
		
		if (currentLayoutView != null)
		{
			currentLayoutView= null;
		}

		if (defaultLayoutView == null)
		{
			defaultLayoutView= getActivity().getLayoutInflater().inflate(R.layout.container_fragment_trend_layout, container, false);
		}
		
		container.addView(defaultLayoutView);
		currentLayoutView= defaultLayoutView;
 		showingDefaultLayout= true;

 		AlertListActivity listActivity= getAlertActivity();
 		listActivity.checkStatus(currentLayoutView);
 		refreshSwitch();
	}
	
	/**
	 * Binds AlertService messages to alert_item rows, recycling convertView when given.
	 */
	public class	AlertAdapter	
						extends ArrayAdapter 
	{

		public AlertAdapter(Context context, ArrayList alerts) {
			super(context, 0, alerts);
		}
		
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			 
			 // Get the data item for this position
			 AlertService.Message message = (AlertService.Message) getItem(position);

			 // Check if an existing view is being reused, otherwise inflate the view
			 if (convertView == null) {
			 
				 convertView = LayoutInflater.from(getContext()).inflate(R.layout.alert_item, parent, false);
			 }

			 // Lookup view for data population
			 
			 TextView messageType = convertView.findViewById(R.id.messageType);
			 TextView messageText = convertView.findViewById(R.id.messageText);
			 TextView messageDate = convertView.findViewById(R.id.messageDate);
			 
			 ImageView messageImage = convertView.findViewById(R.id.messageImage);

			 // Populate the data into the template view using the data object
			 
			 Calendar cal= new GregorianCalendar();
			 
			 // Calendar.MONTH is zero-based, so one is added before formatting year/month/day with
			 // two-digit month and day.
			 cal.setTime(message.datetime);
			 
			 String dateText = String.format("%d/%02d/%02d",
								cal.get(Calendar.YEAR),
								cal.get(Calendar.MONTH)+1,
								cal.get(Calendar.DAY_OF_MONTH));
			 
			 messageDate.setText(dateText);
			 
			 String title = "";
			  
			 int type = message.type;
			 
			 // Types 0, 1 and 2 choose the label, bar image and row background (any other type has
			 // none, also in a recycled row); as in the dialog, a non-empty message title replaces
			 // the label.
			 switch (type) {
			 
				 case 0:
					 
					 title = getContext().getResources().getString(R.string.alertLabel);
					 messageImage.setImageResource(R.drawable.alert_bar_item_background);
					 convertView.setBackgroundResource(R.color.alert_notif_item_background);
					 break;

				 case 1:

					 title = getContext().getResources().getString(R.string.downloadLabel);
					 messageImage.setImageResource(R.drawable.download_bar_item_background);
					 convertView.setBackgroundResource(R.color.notif_download_item_background);
					 break;
					 
				 case 2:

					 title = getContext().getResources().getString(R.string.visuraLabel);
					 messageImage.setImageResource(R.drawable.visura_bar_item_background);
					 convertView.setBackgroundResource(R.color.notif_visura_item_background);
					 break;

				 default:

					 messageImage.setImageDrawable(null);
					 convertView.setBackground(null);
					 break;
			 }
			 
			 String message_title = !message.title.isEmpty() ? message.title : title;
			 String message_text = !message.text.isEmpty() ? message.text : "";

			 messageType.setText(message_title);
			 messageText.setText(message_text);

			 return convertView;
		 }
	}
	
	/**
	 * Binds alert_row views by hand from parallel arrays: columnNames[i] feeds the view
	 * viewIds[i], and a view id of 0 marks a column that is read but not shown.
	 */
	public class	AlertCursorAdapter
						extends SimpleCursorAdapter 
	{
		private int layoutResId;
		private String[] columnNames;
		private int[] viewIds;
		
		public AlertCursorAdapter(Context context, int layoutResId, Cursor c, String[] cols, int[] nameMapping, int flags) 
		{
			
			super(context, layoutResId, c, cols, nameMapping, flags);
			this.layoutResId= layoutResId;
			columnNames= cols;
			viewIds= nameMapping;
		}
		
		/**
		 * Background priority is selected row, then viewed, then unviewed. The alert_list_type
		 * column is decoded into a key/value map that sets the category code, colors, visura text
		 * scale and late icon. Any exception is logged and leaves the row partly bound.
		 */
		private void bindRow(Context context, View container, Cursor c)
		{
			try
			{
				int isViewed= c.getInt(c.getColumnIndex("is_viewed"));
				int alertId= c.getInt(c.getColumnIndex("_id"));
				long alertTimeMillis= c.getLong(c.getColumnIndex("datetime_val")) / 1000;
				
				int colorResId=
						(alertId == selectedAlertId ?
							R.color.alert_selected_row_background :
								(isViewed == 1 ?
									R.color.alert_viewed_row_background
									:
									R.color.alert_unviewed_row_background));
				container.setBackgroundColor(ContextCompat.getColor(context, colorResId));
				
				boolean	visuraItem= false;
				boolean	lateAlert= false;
				
				// Only "carplate", "date_str", "time_str" and "alert_type" have views;
				// "is_viewed", "_id" and "datetime_val" are read above through getColumnIndex.
				for (int index= 0; index < columnNames.length; index++)
				{
					int viewId= viewIds[index];
					
					if (viewId == 0)
						continue;
					TextView itemView= container.findViewById(viewId);
					String itemText= c.getString(c.getColumnIndex(columnNames[index]));
					
					if (viewIds[index] == R.id.alert_list_type)
					{
						DelimitedMap map= new DelimitedMap("|", ";");
						
						// The stored value is decrypted before parsing with "|" and ";"
						// as delimiters.
						String originalText= BackgroundTask.decrypt(itemText);
						map.parse(originalText);
						
						String listType= map.getString("LIST_TYPE");
						String listType2= map.getString("LIST_TYPE2");
						
						// A non-empty LIST_TYPE2 is joined with an underscore, so "VISURA" and
						// "OCR" become "VISURA_OCR". Otherwise an ALERT-LIST-ID of TUTOR or DUMMY
						// replaces the type.
						if (listType2.isEmpty() == false)
						{
							listType= listType + "_" + listType2;
						}
						else
						{
							String alertListId= map.getString("ALERT-LIST-ID");
							
							switch (alertListId)
							{
								case "TUTOR":
								case "DUMMY":
									listType= alertListId;
									break;
							}
						}
						
						// The text shown is the category code, not the raw list type.
						itemText= AlertCategories.getCode(listType);
						
						// Only a VISURA_OCR item whose VISURA_TYPE is "dtt3" gets the smaller
						// text.
						if (listType.equals("VISURA_OCR"))
						{
							if (map.getString("VISURA_TYPE").equals("dtt3"))
							{
								visuraItem= true;
							}
						}
						
						if (map.containsKey("ALERT_TIME_DIFF"))
						{
							long alertTimeDiffMinutes= Long.parseLong(map.getString("ALERT_TIME_DIFF")) / 60000;
							
							// A threshold of -1 turns the check off; with a threshold of 10, a
							// diff of 15 minutes shows the late icon.
							lateAlert= getAlertActivity().ignoreLateAlertMinutes > -1 && alertTimeDiffMinutes > getAlertActivity().ignoreLateAlertMinutes;
							
						}
						
						itemView.setTextColor(AlertCategories.getTextColor(context, listType));
						itemView.setBackgroundColor(AlertCategories.getBackgroundColor(context, listType));
						
						itemView.invalidate();
					}
					else
						if (viewIds[index] == R.id.alert_viewed_label)
						{	
							// A selected row keeps the unviewed detail color even when viewed;
							// unviewed rows are bold.
							int itemFg= (isViewed == 1 && alertId != selectedAlertId ? R.color.alert_viewed_detail : R.color.alert_unviewed_detail);
							
							itemView.setTextColor(ContextCompat.getColor(context, itemFg));

							itemView.setTypeface(null, isViewed == 0 ? Typeface.BOLD : Typeface.NORMAL);
						}
					
					itemView.setText(itemText);
				}
				
				// Scales the label's pixel size, so a 40 px dimension becomes 28 px for a visura
				// item.
				float scaleFactor= (visuraItem ? 0.7f : 1f);

				TextView itemView= container.findViewById(R.id.alert_viewed_label);
				itemView.setTextSize(TypedValue.COMPLEX_UNIT_PX,  getResources().getDimensionPixelSize(R.dimen.list_item_text_size) * scaleFactor);
				container.findViewById(R.id.alert_late_dt).setVisibility(lateAlert ? View.VISIBLE : View.GONE);

				float itemAlpha= 1.0f;
				
				// Rows before today's start are drawn at half opacity, only while dimOldAlerts is
				// set.
				if (alertTimeMillis < todayStartMillis && dimOldAlerts)
					itemAlpha= 0.5f;
				
				container.setAlpha(itemAlpha);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, e.getMessage());
			}
			
			container.invalidate();
		}
		
		@Override
		public void bindView(View container, Context context, Cursor c) 
		{
			// Binding operation
			
			bindRow(context, container, c);
		}
		
		/**
		 * Inflates the row layout given to the constructor and binds it at once.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
	
				View result= LayoutInflater.from(context).inflate(layoutResId, parent, false);

				bindRow(context, result, cursor);
				
				return result;
		}
	}
	
	@Override
	public void onAttach(Context context) {
		
		super.onAttach(context);

		// The host must implement AlertCallbacks; any other context makes attach fail with
		// IllegalStateException.
		if (context instanceof AlertCallbacks) {
			
			callbacks = (AlertCallbacks) context;
			return;
		}
		
		throw new IllegalStateException("Activity must implement fragment's callbacks.");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// The database comes from the activity, so the fragment must be hosted by
		// AlertListActivity.
		alertStore = ((AlertListActivity) getActivity()).alertDatabase;

		// The cursor starts null and is supplied by reloadAlerts; flags 0 registers no content
		// observer, so the list changes only on a new cursor.
		cursorAdapter = new AlertCursorAdapter(
				getActivity(),
				R.layout.alert_row,
				null,
				new String[]{	"carplate", "date_str", "time_str", "alert_type", "is_viewed", "_id", "datetime_val" },
				new int[]{R.id.alert_viewed_label, R.id.alert_date, R.id.alert_time, R.id.alert_list_type, 0, 0, 0},
				0);
		
		alertAdapter= new AlertAdapter(getActivity(), new ArrayList<AlertService.Message>());		
	}

	@Override
	public boolean onItemLongClick(AdapterView parent, View itemView, int position, long id) {
		
		Cursor item=(Cursor)getListView().getItemAtPosition(position);

		int alertId= item.getInt(item.getColumnIndex("_id"));
		
		AlertListActivity listActivity= getAlertActivity();
		// The empty string is passed as the second argument; the activity asks for confirmation
		// before deleting.
		listActivity.confirmDeleteAlert(alertId, "");
		return true;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view= inflater.inflate(R.layout.list_trend_layout, container, false);
		
		return view;
	}

	@Override
	public void onDetach() {
		
		// Reset the active callbacks interface to the dummy implementation.
		super.onDetach();
		callbacks = NO_OP_CALLBACKS;
	}

	public void setSwitchChecked(boolean checked)
	{
		if (currentLayoutView == null) return;
		
		View view= currentLayoutView;
		final SwitchCompat switchComp= view.findViewById(R.id.alertSwitch);
		
		if (switchComp == null) return;
		
		// The click listener is taken off around the state change and then reinstalled; this is
		// where onSwitchClicked is attached to the switch.
		switchComp.setOnClickListener(null);
		switchComp.setChecked(checked);
		switchComp.setOnClickListener(view1->onSwitchClicked(view1));
	}
	
	public void selectAlert(int alertId)
	{
		selectedAlertId= alertId;
		
		// -1 clears the selection without marking anything viewed.
		if (selectedAlertId != -1)
			alertStore.markViewed(selectedAlertId);
		
		// Reloading recolors the rows with the new selection and viewed flag before the host hears
		// of the change; the id is sent as text, "-1" when cleared.
		reloadAlerts();
    	callbacks.onAlertChanged(String.valueOf(selectedAlertId));
	}
	
	public void toggleLayout()
	{
		if (showingDefaultLayout)
			showAlternateLayout();
		else
			showDefaultLayout();
	}
	
	/**
	 * The field is replaced, so the message dialog and its delete button act on this adapter. If
	 * the fragment has no view yet, the failed lookup is caught and only a warning is logged.
	 */
	public void setAlerts(ArrayList<AlertService.Message> messages) {
		
		alertAdapter = new AlertAdapter(getActivity(), messages);

		try {
			
	  		ListView messageList = getView().findViewById(R.id.alertsList);
	  		messageList.setAdapter(alertAdapter);
		}
		catch (Exception e) {
			
			Log.w("AlertListFragment", "unable to find message view");
		}
	}
}

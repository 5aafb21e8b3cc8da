/*
 * Adapts a list of Model rows to a settings list with five row layouts: full, without icon,
 * without color and icon, title only, and monitored with a delete area. Each Model reports its
 * layout type. getView inflates that layout the first time and keeps its views in a
 * NotificationsViewHolder stored as the row's tag. On every call it then rebinds text, summary,
 * checkbox, color preview and click areas. The Model itself serves as the checkbox and click
 * listener, so taps reach the row's data directly.
 */
package com.raltanor.notify.customview.classes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltanor.notify.R;
import com.raltanor.notify.activities.Notifications;

import java.util.List;

public class InteractiveArrayAdapter extends ArrayAdapter<Model> {
	 
	  /**
	   * getCount, getItemViewType and getView read this reference directly.
	   */
	  private final List<Model> list;
	  private final Activity context;
	 
	  public InteractiveArrayAdapter(Activity context, List<Model> list) {
	    // getView is overridden and inflates a layout chosen by type, so this resource id does not
	    // decide the row layout.
	    super(context, R.layout.notification_items, list);
	    this.context = context;
	    this.list = list;
	  }
	 
	  @Override
	  public int getViewTypeCount(){
		  // The list view keeps a separate recycle pool per type, so every Model type must lie in
		  // 0 to TYPES_SIZE - 1.
		  return Notifications.TYPES_SIZE;
	  }
	  @Override
	  public int getItemViewType(int position){
		  // Because the type decides the layout, the list view hands back a convertView made for
		  // the same type, which lets getView cast its tag to the holder for that layout.
		  return list.get(position).getType();
	  }
	  @Override
	  public int getCount(){
		  return list.size();
	  }
	  /**
	   * Responsible for creating the view that will be used for the item.
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  View view = null;
		  NotificationsViewHolder viewHolder;
		  // Each case inflates its layout only when convertView is null; otherwise it reuses the
		  // view and its holder. All views are then rebound from the model at this position,
		  // because a reused row still shows the data of the item it last displayed.
		  switch (getItemViewType(position)) {
		  /* case 0: NORMAL
			* case 1: NO ICON
			* case 2: NO COLOR/NO ICON
			* case 3: Just Title (nothing)
			* case 4: custom item MONITORED
		   * */
		    case Notifications.TYPE_FULL:
		    	// NORMAL item
		    	if (convertView == null) {
			      LayoutInflater inflator = context.getLayoutInflater();
			      // The holder keeps each looked-up view, so rebinding a reused row needs no
			      // findViewById.
			      view = inflator.inflate(R.layout.notification_items, null);
			      // Do some initialization
			      viewHolder = new NotificationsViewHolder();
			      viewHolder.text = (TextView)view.findViewById(R.id.prefTextView);
			      viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkBox);
			      viewHolder.colorRL = (RelativeLayout) view.findViewById(R.id.colorRL);
			      viewHolder.color = view.findViewById(R.id.preview);
			      // The color and icon areas carry the holder as their tag, so it can be reached
			      // from the clicked view.
			      viewHolder.colorRL.setTag(viewHolder);
			      viewHolder.dot = (TextView) view.findViewById(R.id.dot_text);
			      viewHolder.icon = (TextView) view.findViewById(R.id.icon_text);
			      viewHolder.color = view.findViewById(R.id.preview);
			      viewHolder.iconRL = (RelativeLayout) view.findViewById(R.id.iconRL);
			      viewHolder.iconRL.setTag(viewHolder);
			      viewHolder.summary = (TextView) view.findViewById(R.id.prefTextView_summary);
			      view.setTag(viewHolder);
			      // The title view's tag names the Model now shown, and both branches reset it so
			      // a reused row points at its new item.
			      viewHolder.text.setTag(list.get(position));
			    } else {
			      view = convertView;
			      ((NotificationsViewHolder) view.getTag()).text.setTag(list.get(position));
			    }
			    viewHolder = (NotificationsViewHolder) view.getTag();
			    viewHolder.text.setText(list.get(position).getTitle());
			    // A summary gets wrap_content height; without one the height is set to 0 so the
			    // empty line takes no space. Both branches are needed because a reused row keeps
			    // its previous height.
			    if(list.get(position).getSummary() != null){
			    	viewHolder.summary.setText(list.get(position).getSummary());
			    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
			    	p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			    	viewHolder.summary.setLayoutParams(p);
			    }else {
			    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
			    	p.height = 0;
			    	viewHolder.summary.setLayoutParams(p);
			    }
			    // The model listener is set first, so setChecked reaches it while its write flag
			    // is false; the flag goes back to true for later user taps.
			    viewHolder.checkbox.setOnCheckedChangeListener(list.get(position));
			    list.get(position).setWrite(false);
				viewHolder.checkbox.setChecked(list.get(position).isSelected());
				list.get(position).setWrite(true);
				// The preview shows the model's color, and clicks on the icon and color areas go
				// to the model.
				viewHolder.color.setBackgroundColor(list.get(position).getColor());
				viewHolder.iconRL.setOnClickListener(list.get(position));
				viewHolder.colorRL.setOnClickListener(list.get(position));
				// The holder's dot and icon labels are set from the model's icon flag.
				viewHolder.setIconDotView(getContext().getResources(), list.get(position).isIcon());
		    	break;
			    
		    case Notifications.TYPE_NOICON:
		    	// NO ICON
		    	if (convertView == null) {
				      LayoutInflater inflator = context.getLayoutInflater();
				      // Same steps as the full row, but without the icon area, so only the color
				      // area gets a click listener.
				      view = inflator.inflate(R.layout.notification_items_noicon, null);
				      // Do some initialization
				      viewHolder = new NotificationsViewHolder();
				      viewHolder.text = (TextView)view.findViewById(R.id.prefTextView);
				      viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkBox);
				      viewHolder.colorRL = (RelativeLayout) view.findViewById(R.id.colorRL);
				      viewHolder.color = view.findViewById(R.id.preview);
				      viewHolder.colorRL.setTag(viewHolder);
				      viewHolder.color = view.findViewById(R.id.preview);
				      viewHolder.summary = (TextView) view.findViewById(R.id.prefTextView_summary);
				      view.setTag(viewHolder);
				      viewHolder.text.setTag(list.get(position));
				    } else {
				      view = convertView;
				      ((NotificationsViewHolder) view.getTag()).text.setTag(list.get(position));
				    }
				    viewHolder = (NotificationsViewHolder) view.getTag();
				    viewHolder.text.setText(list.get(position).getTitle());
				    if(list.get(position).getSummary() != null){
				    	viewHolder.summary.setText(list.get(position).getSummary());
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				    	viewHolder.summary.setLayoutParams(p);
				    }else {
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = 0;
				    	viewHolder.summary.setLayoutParams(p);
				    }
				    viewHolder.checkbox.setOnCheckedChangeListener(list.get(position));
				    list.get(position).setWrite(false);
					viewHolder.checkbox.setChecked(list.get(position).isSelected());
					list.get(position).setWrite(true);
					viewHolder.color.setBackgroundColor(list.get(position).getColor());
					viewHolder.colorRL.setOnClickListener(list.get(position));
				    break;
				    
		    case Notifications.TYPE_NOICON_NOCOLOR:
		    	// NO COLOR/NO ICON
		    	if (convertView == null) {
				      LayoutInflater inflator = context.getLayoutInflater();
				      // Rows of this type hold only the title, summary and checkbox.
				      view = inflator.inflate(R.layout.notification_items_nocolor_noicon, null);
				      // Do some initialization
				      viewHolder = new NotificationsViewHolder();
				      viewHolder.text = (TextView)view.findViewById(R.id.prefTextView);
				      viewHolder.checkbox = (CheckBox) view.findViewById(R.id.checkBox);
				      viewHolder.summary = (TextView) view.findViewById(R.id.prefTextView_summary);
				      view.setTag(viewHolder);
				      viewHolder.text.setTag(list.get(position));
				    } else {
				      view = convertView;
				      ((NotificationsViewHolder) view.getTag()).text.setTag(list.get(position));
				    }
				    viewHolder = (NotificationsViewHolder) view.getTag();
				    viewHolder.text.setText(list.get(position).getTitle());
				    if(list.get(position).getSummary() != null){
				    	viewHolder.summary.setText(list.get(position).getSummary());
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				    	viewHolder.summary.setLayoutParams(p);
				    }else {
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = 0;
				    	viewHolder.summary.setLayoutParams(p);
				    }
				    // With the box disabled, it is unchecked and has no listener, whatever a recycled
				    // row held; otherwise it is enabled again.
				    if(list.get(position).isCheckBoxDisabled()){
				    	viewHolder.checkbox.setOnCheckedChangeListener(null);
				    	viewHolder.checkbox.setChecked(false);
				    	viewHolder.checkbox.setEnabled(false);
				    }else {
				    	// A reused row may come from a disabled item, so setEnabled(true) comes
				    	// before the listener and check state are restored.
				    	viewHolder.checkbox.setEnabled(true);
					    viewHolder.checkbox.setOnCheckedChangeListener(list.get(position));
					    list.get(position).setWrite(false);
						viewHolder.checkbox.setChecked(list.get(position).isSelected());
						list.get(position).setWrite(true);
				    }
				    
					break;
					
		    case Notifications.TYPE_NONE:
		    	// Just Title (nothing)
		    	if (convertView == null) {
				      LayoutInflater inflator = context.getLayoutInflater();
				      // Title-only rows have no checkbox or click areas, so only the text and
				      // summary are bound.
				      view = inflator.inflate(R.layout.notification_items_nothing, null);
				      // Do some initialization
				      viewHolder = new NotificationsViewHolder();
				      viewHolder.text = (TextView)view.findViewById(R.id.prefTextView);
				      viewHolder.summary = (TextView) view.findViewById(R.id.prefTextView_summary);
				      view.setTag(viewHolder);
				      viewHolder.text.setTag(list.get(position));
				    } else {
				      view = convertView;
				      ((NotificationsViewHolder) view.getTag()).text.setTag(list.get(position));
				    }
				    viewHolder = (NotificationsViewHolder) view.getTag();
				    viewHolder.text.setText(list.get(position).getTitle());
				    if(list.get(position).getSummary() != null){
				    	viewHolder.summary.setText(list.get(position).getSummary());
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				    	viewHolder.summary.setLayoutParams(p);
				    }else {
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = 0;
				    	viewHolder.summary.setLayoutParams(p);
				    }
					break;
					
		    case Notifications.TYPE_MONITORED:
		    	// custom item MONITORED
		    	if (convertView == null) {
				      LayoutInflater inflator = context.getLayoutInflater();
				      // Monitored rows have no checkbox; instead they have a delete area plus the
				      // color and icon areas, each with the holder as its tag.
				      view = inflator.inflate(R.layout.notification_items_monitored, null);
				      // Do some initialization
				      viewHolder = new NotificationsViewHolder();
				      viewHolder.text = (TextView)view.findViewById(R.id.prefTextView);
				      viewHolder.deleteRL = (RelativeLayout) view.findViewById(R.id.deleteRL);
				      viewHolder.deleteRL.setTag(viewHolder);
				      viewHolder.colorRL = (RelativeLayout) view.findViewById(R.id.colorRL);
				      viewHolder.color = view.findViewById(R.id.preview);
				      viewHolder.colorRL.setTag(viewHolder);
				      viewHolder.dot = (TextView) view.findViewById(R.id.dot_text);
				      viewHolder.icon = (TextView) view.findViewById(R.id.icon_text);
				      viewHolder.color = view.findViewById(R.id.preview);
				      viewHolder.iconRL = (RelativeLayout) view.findViewById(R.id.iconRL);
				      viewHolder.iconRL.setTag(viewHolder);
				      viewHolder.summary = (TextView) view.findViewById(R.id.prefTextView_summary);
				      view.setTag(viewHolder);
				      viewHolder.text.setTag(list.get(position));
				    } else {
				      view = convertView;
				      ((NotificationsViewHolder) view.getTag()).text.setTag(list.get(position));
				    }
				    viewHolder = (NotificationsViewHolder) view.getTag();
				    viewHolder.text.setText(list.get(position).getTitle());
				    if(list.get(position).getSummary() != null){
				    	viewHolder.summary.setText(list.get(position).getSummary());
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				    	viewHolder.summary.setLayoutParams(p);
				    }else {
				    	ViewGroup.LayoutParams p = viewHolder.summary.getLayoutParams();
				    	p.height = 0;
				    	viewHolder.summary.setLayoutParams(p);
				    }
					// Delete, icon and color clicks all go to this row's Model.
					viewHolder.deleteRL.setOnClickListener(list.get(position));
					viewHolder.color.setBackgroundColor(list.get(position).getColor());
					viewHolder.iconRL.setOnClickListener(list.get(position));
					viewHolder.colorRL.setOnClickListener(list.get(position));
					viewHolder.setIconDotView(getContext().getResources(), list.get(position).isIcon());
					break;
		  }
	    return view;
	  }
}

/*
 * Binds each installed-app entry to a list row showing its label, icon and a switch, where the
 * switch both shows and edits the app's blacklist state. getView reuses inflated rows through a
 * ViewHolder kept in the view's tag. It reads each app's state from pref.Blacklist and writes it
 * back when the user flips the switch. A switch that is on means the package is not in the
 * blacklist.
 */
package fenrelia.smartlauncher.preferences;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import fenrelia.smartlauncher.library.pref;
import fenrelia.smartlauncher.notifier.library.R;

import java.util.List;

public class AppInfoAdapter extends ArrayAdapter<BlacklistActivity.AppInfo> implements Filterable{
	

	Context mContext;
	/**
	 * Blacklist store that each row's switch reads its state from and that the switch listeners
	 * write to.
	 */
	pref.Blacklist mBlacklist; 

	/**
	 * 
	 * Holds the views of a single row
	 * 
	 *
	 */
	private static class ViewHolder {
		TextView appName;
		ImageView icon;
		CompoundButton switchBox;
	}


	public AppInfoAdapter(Context context, int resource) {
		super(context, resource);
		this.mContext = context;
		mBlacklist = new pref.Blacklist(context);
	}

	public AppInfoAdapter(Context context, int resource,List<BlacklistActivity.AppInfo> aiList) {
		super(context, resource, aiList);
		this.mContext = context;
		mBlacklist = new pref.Blacklist(context);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final BlacklistActivity.AppInfo appInfo = getItem(position);

		final ViewHolder viewHolder;

		// view recycling
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row, null);
			viewHolder = new ViewHolder();
			viewHolder.appName = convertView.findViewById(R.id.appName);
			viewHolder.switchBox = convertView.findViewById(R.id.switch1);
			viewHolder.icon = convertView.findViewById(R.id.appIcon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.appName.setText(appInfo.label);

		viewHolder.icon.setImageDrawable(appInfo.getIconDrawable());


		// A recycled row still carries the listener of the app it showed before; clearing it first
		// keeps the setChecked calls below from adding or removing that earlier app's package.
		viewHolder.switchBox.setOnCheckedChangeListener(null);
		viewHolder.switchBox.setChecked(true);
		viewHolder.switchBox.setChecked(!mBlacklist.contains(appInfo.packageName));
		viewHolder.switchBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {

				// Turning the switch off adds the package to the blacklist, and turning it on
				// removes it.
				if(!isChecked)
					mBlacklist.add(appInfo.packageName);
				else{
					mBlacklist.remove(appInfo.packageName);
				}
			}
		});
		return convertView;
	}
	

}

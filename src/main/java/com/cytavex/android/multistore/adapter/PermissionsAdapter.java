/*
 * Shows one row per permission group of a PermissionsApp, with the group label above a
 * comma-joined list of the labels of its permissions. The adapter keeps the PermissionsApp it was
 * given and asks it for the group list on every call, and getView reuses rows through a ViewHolder
 * kept in the view's tag.
 */
package com.cytavex.android.multistore.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cytavex.android.multistore.R;
import com.cytavex.android.multistore.entity.PermissionGroupApp;
import com.cytavex.android.multistore.entity.PermissionsApp;

public class PermissionsAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private PermissionsApp permissions;

	class ViewHolder {
		TextView tvNameGroup;
		TextView tvPermissions;
	}

	public PermissionsAdapter(Context ctx, PermissionsApp listPermissions) {
		permissions = listPermissions;
		inflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}

	@Override
	public int getCount() {
		return permissions.getListPermissionGroup().size();
	}

	@Override
	public Object getItem(int position) {
		return permissions.getListPermissionGroup().get(position);
	}

	@Override
	public long getItemId(int location) {
		return location;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		final PermissionGroupApp pGroup = permissions.getListPermissionGroup()
				.get(position);
		if (view == null) {
			view = inflater.inflate(R.layout.permissions_item, parent, false);
			holder = new ViewHolder();

			holder.tvNameGroup = (TextView) view
					.findViewById(R.id.tvNameGroupPermission);
			holder.tvPermissions = (TextView) view
					.findViewById(R.id.tvNamePermissions);

			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		holder.tvNameGroup.setText(pGroup.getLableGroup());
		
		// Comma-separated list of the group's permission labels
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pGroup.getPermissions().size(); i++) {
			sb.append(pGroup.getPermissions().get(i).getLable());
			// Adds the separator after every label except the last, so labels A, B, C give "A, B,
			// C", and a group with no permissions gives an empty string.
			if (i != (pGroup.getPermissions().size() - 1)) {
				sb.append(", ");
			}
		}
		
		holder.tvPermissions.setText(sb.toString());

		return view;
	}


}

/*
 * Keeps a LinearLayout of rows in step with global.servers. Every change goes through GlobalClass
 * and is followed by updateList, which rebuilds all rows from scratch in list order. A row's child
 * index therefore doubles as the server's index, which is how a click on a row's name or remove
 * button is mapped back to a server. onResume rebuilds the list so that changes made elsewhere
 * show up.
 */
package com.selsator.remotecontrolcollection;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsator.remotecontrolcollection.helper.NetworkHelper;
import com.selsator.remotecontrolcollection.helper.UiHelper;

/**
 * Saved servers: a tap on a name connects to that server, its remove button deletes it, and the
 * add button saves a new server from the name and IP fields when both are valid.
 */
public class ServerFragment extends Fragment {
	GlobalClass global;
	private View myFragmentView;
	private LinearLayout layoutServers;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		myFragmentView = inflater.inflate(R.layout.server, container, false);
		global = (GlobalClass) getActivity().getApplicationContext();
		layoutServers = (LinearLayout) myFragmentView.findViewById(R.id.server_list);

		return myFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	// Row i shows global.servers.get(i), so the row's index is the server's position.
	public void onClick(View v) {
		if (v == getView().findViewById(R.id.btn_server_add)) {
			addServer();
		} else if (v.getId() == R.id.server_item_name) {
			// The clicked view's parent is taken to be the row, and its index in layoutServers is
			// the server position passed on.
			global.connectServer(layoutServers.indexOfChild((View) v.getParent()));
		} else if (v.getId() == R.id.server_item_remove) {
			global.deleteServer(layoutServers.indexOfChild((View) v.getParent()));
			// Rebuild right away: after a delete every later server moves down one index, so stale
			// rows would map clicks to the wrong server.
			updateList();
		}
	}

	public void addServer() {
		EditText textName = (EditText) myFragmentView.findViewById(R.id.server_name);
		EditText textIp = (EditText) myFragmentView.findViewById(R.id.server_ip);
		String name = textName.getText().toString();
		String ip = textIp.getText().toString();

		if (!NetworkHelper.isValidServerName(name) || !NetworkHelper.isValidServerIp(ip)) {
			UiHelper.showDialog(getString(R.string.server_invalid_title), getString(R.string.server_invalid_description), getActivity());
			return;
		}

		global.addServer(name, ip);
		// Fields are cleared only after a successful add; on invalid input they keep their text so
		// the user can correct it.
		textName.setText("");
		textIp.setText("");
		updateList();
	}

	public void updateList() {
		layoutServers.removeAllViews();
		for (int i = 0; i < global.servers.size(); i++) {
			View row = getActivity().getLayoutInflater().inflate(R.layout.server_item, layoutServers, false);
			((TextView) row.findViewById(R.id.server_item_name)).setText(global.servers.get(i).name);
			layoutServers.addView(row);
		}
	}
}

/*
 * Shows the owner's clear view while the watched text is not empty, and hides it with GONE as soon
 * as the text becomes empty, checking on every text change.
 */
package com.valbedor.authplugin.other;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

class VisibilityTextWatcher implements TextWatcher {
	final ViewHolder owner;

	VisibilityTextWatcher(ViewHolder owner) {
		this.owner = owner;
	}

	public void onTextChanged(CharSequence s, int start,
			int before, int count) {
		if (s.toString().equals("")) {
			this.owner.clearView.setVisibility(View.GONE);
		} else {
			this.owner.clearView.setVisibility(View.VISIBLE);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	public void afterTextChanged(Editable s) {
	}
}

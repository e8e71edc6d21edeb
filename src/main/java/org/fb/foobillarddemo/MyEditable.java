/*
 * Makes a Text item editable by the user. A click that hits it opens an Android dialog whose input
 * field starts with the current text; OK copies the entered text back and calls postOK, an empty
 * hook. The other path, getTextFromAndroidKB, adds an EditText directly to the activity. It copies
 * each change into the text through the TextWatcher and removes itself on Enter or a typed
 * newline.
 */
package org.fb.foobillarddemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

class MyEditable extends Text implements TextWatcher, View.OnKeyListener {
	private EditText et = null;
	/**
	 * Dialog message; the dialog title is the parent's name or, when there is no parent, this
	 * object's name.
	 */
	private String message = "Enter Name";

	
	public MyEditable(String txt) {
		super(txt);
	}
	
	public MyEditable(String txt, String message) {
		super(txt);
		this.message = message;
	}
	
	private String getTextFromAndroidKB() {
		// Only one inline field exists at a time; et goes back to null when the field is removed,
		// so the next call creates a new one.
		if (et==null) {
			et = new EditText(getMain().context);
			et.setText(getText());
			et.setOnKeyListener(this);
			et.addTextChangedListener(this);
			((Activity)getMain().context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			et.requestFocus();
			((Activity)getMain().context).addContentView(et, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		return getText();
	}
	
	private String getTextFromAndroidKB2(final MyEditable txt) {
		final EditText txtUrl = new EditText(getMain().context);
		txtUrl.setText(getText());
		new AlertDialog.Builder(getMain().context)
			.setTitle(getParent()!=null?getParent().getName():getName())
			.setMessage(message)
			.setView(txtUrl)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				txt.setText(txtUrl.getText().toString());
				postOK();
			}})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Cancel
			}}).show();
		// show() does not wait for the user, so this returns the text as it was; the entered text
		// arrives later through the OK listener.
		return getText();
	}
	
	public boolean click(float x, float y) {
		if (super.click(x, y)) {
			setText(getTextFromAndroidKB2(this));
			return true;
		}
		return false;
	}
	
	public void postOK() {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// A newline inserted at start ends editing the same way Enter does; any other change is
		// copied into this text while the field is live.
		if (s.length()>start && s.charAt(start)=='\n') {
			if (et!=null) {
				ViewGroup vg = (ViewGroup)et.getParent();
				vg.removeView(et);
				((Activity)getMain().context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			et = null;
		} else {
			if (et!=null)
				setText(s.toString());
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) {}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode==KeyEvent.KEYCODE_ENTER) {
			if (et!=null) {
				ViewGroup vg = (ViewGroup)et.getParent();
				vg.removeView(et);
				((Activity)getMain().context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
			et = null;
			return true;
		} else
			return false;
	}	
}

/*
 * Builds a dialog entirely in code. A vertical column holds a title, a message, a body holder and
 * one row of three buttons, and every part stays hidden until a setter fills it. The buttons are
 * created in the order confirm, other, cancel, which fixes their order from left to right. Their
 * listeners must dismiss the dialog themselves.
 */
package com.altavel.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog with a title, a message or a body view, and up to three buttons (confirm, other,
 * cancel). The buttons have distinct generated ids and hand themselves to their listeners,
 * which close the dialog themselves.
 */
public class ButtonDialog extends Dialog {
	public Button confirm;
	public Button cancel;
	private Button other;
	private TextView title;
	private TextView content;
	private LinearLayout body;
	private LinearLayout buttons;
	/**
	 * Holds an opaque object for the caller, returned as-is by getData.
	 */
	private Object data;

	public ButtonDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Context c = getContext();
		// The padding is 10 dp converted to pixels; at density 2 it is 20 px on every side.
		int pad = (int) (10 * c.getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(c);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);
		title = text(root, 20);
		content = text(root, 16);
		body = new LinearLayout(c);
		root.addView(body);
		buttons = new LinearLayout(c);
		root.addView(buttons);
		confirm = button();
		other = button();
		cancel = button();
		setContentView(root);
	}

	private TextView text(LinearLayout root, int size) {
		TextView t = new TextView(getContext());
		t.setTextSize(size);
		// Text views start as GONE, so an unused title or message takes no space.
		t.setVisibility(View.GONE);
		root.addView(t);
		return t;
	}

	private Button button() {
		Button b = new Button(getContext());
		// Each button gets a distinct generated id.
		b.setId(View.generateViewId());
		b.setVisibility(View.GONE);
		// Zero width with weight 1 splits the row equally among the visible buttons, and GONE
		// buttons take no share.
		buttons.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		return b;
	}

	private static void put(Button b, String label, View.OnClickListener listener) {
		b.setText(label);
		b.setOnClickListener(listener);
		b.setVisibility(View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence text) {
		title.setText(text);
		title.setVisibility(View.VISIBLE);
	}

	public void setContent(String text) {
		content.setText(text);
		content.setVisibility(View.VISIBLE);
	}

	public void setView(View view) {
		// Any earlier body view is removed first, so the body holds at most one view.
		body.removeAllViews();
		body.addView(view);
	}

	public void setView(View view, ViewGroup.LayoutParams params) {
		body.removeAllViews();
		body.addView(view, params);
	}

	public void setConfirm(String label, View.OnClickListener listener) {
		put(confirm, label, listener);
	}

	public void setCancel(String label, View.OnClickListener listener) {
		put(cancel, label, listener);
	}

	public void setOther(String label, View.OnClickListener listener) {
		put(other, label, listener);
	}

	/**
	 * Hides all three buttons but keeps their labels and listeners, so calling a setter again
	 * shows a button once more.
	 */
	public void goneButton() {
		confirm.setVisibility(View.GONE);
		other.setVisibility(View.GONE);
		cancel.setVisibility(View.GONE);
	}

	public void setData(Object data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}
}

/*
 * Builds and immediately shows a dialog for one dictionary's learning plan: a count per day, or a
 * begin-to-end date range. Confirm checks the input on the UI thread and reports bad input with a
 * toast, leaving the dialog open. It then saves the plan to the engine on a background thread and
 * returns to the UI thread to dismiss the dialog and notify the listener. Because show() runs in
 * the constructor, setOnCallBackListener must be called right after construction, before any tap.
 */
package com.altavel.dialog;

import android.app.Activity;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.altavel.common.RemwordApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import panso.remwordfour.R;

/**
 * Shows itself at once. The plan of one dictionary is either a count per day (type 1) or a date
 * range (type 2, begin and end in epoch seconds); confirm saves it (LISTTASKDicts, type 2) and
 * then calls the listener.
 */
public class DictLearnPlanDialog extends ButtonDialog {
	public interface onCallbackListener {
		void listerner(int reviewType, int reviewCount, int reviewBegin, int reviewEnd);
	}

	private onCallbackListener listener;

	public DictLearnPlanDialog(final Activity activity, final RemwordApp mainApp, final String dictId) {
		super(activity);
		LinearLayout body = new LinearLayout(getContext());
		body.setOrientation(LinearLayout.VERTICAL);
		RadioGroup group = new RadioGroup(getContext());
		final RadioButton byCount = new RadioButton(getContext());
		byCount.setText(R.string.plan_by_count);
		RadioButton byDate = new RadioButton(getContext());
		byDate.setText(R.string.plan_by_date);
		group.addView(byCount);
		group.addView(byDate);
		body.addView(group);
		final EditText count = edit(body, R.string.plan_by_count, InputType.TYPE_CLASS_NUMBER, R.id.rf_plan_count);
		final EditText begin = edit(body, R.string.plan_date_hint, InputType.TYPE_CLASS_DATETIME, R.id.rf_plan_begin);
		final EditText end = edit(body, R.string.plan_date_hint, InputType.TYPE_CLASS_DATETIME, R.id.rf_plan_end);
		// Plan by count is the default choice.
		byCount.setChecked(true);
		setTitle(mainApp.getString(R.string.plan_title));
		setView(body);
		setConfirm(mainApp.getString(R.string.confirm), v -> {
			final int type = byCount.isChecked() ? 1 : 2;
			// Slots: [0] is the count, [1] the begin and [2] the end. The slots of the unused type
			// are sent as 0.
			final int[] plan = new int[3];
			try {
				if (type == 1) {
					// Empty or non-numeric text throws NumberFormatException, which leads to the
					// bad-input toast.
					plan[0] = Integer.parseInt(count.getText().toString().trim());
				} else {
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					// The date is parsed as midnight in the device time zone, and the milliseconds
					// are divided by 1000 to give seconds.
					plan[1] = (int) (format.parse(begin.getText().toString().trim()).getTime() / 1000);
					plan[2] = (int) (format.parse(end.getText().toString().trim()).getTime() / 1000);
					// An end before the begin is reported like a parse error. An end on the same
					// day as the begin is accepted.
					if (plan[2] < plan[1]) {
						throw new ParseException("", 0);
					}
				}
			} catch (NumberFormatException | ParseException e) {
				mainApp.getToast(mainApp.getString(R.string.plan_bad_input)).show();
				return;
			}
			// getBNData blocks on the engine, so the save runs off the UI thread.
			new Thread() {
				public void run() {
					// The leading int 2 is the LISTTASKDicts subtype used for saving a plan.
					final boolean ok = mainApp.getBNData(mainApp.LISTTASKDicts,
							new String[] { "dict_id" }, new String[] { dictId },
							new String[] { "type", "reviewtype", "reviewcount", "reviewbegin", "reviewend" },
							new int[] { 2, type, plan[0], plan[1], plan[2] }).getInt("ok") > 0;
					activity.runOnUiThread(() -> {
						// On failure the dialog stays open so the user can try again.
						if (!ok) {
							mainApp.getToast(mainApp.getString(R.string.plan_save_failed)).show();
							return;
						}
						dismiss();
						if (listener != null) {
							listener.listerner(type, plan[0], plan[1], plan[2]);
						}
					});
				}
			}.start();
		});
		setCancel(mainApp.getString(R.string.cancel), v -> dismiss());
		show();
	}

	private EditText edit(LinearLayout body, int hint, int inputType, int id) {
		EditText e = new EditText(getContext());
		e.setId(id);
		e.setHint(hint);
		e.setInputType(inputType);
		body.addView(e);
		return e;
	}

	public void setOnCallBackListener(onCallbackListener listener) {
		this.listener = listener;
	}
}

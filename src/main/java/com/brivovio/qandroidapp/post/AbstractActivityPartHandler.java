/*
 * Base for handlers that each manage one part of an activity's screen, rooted at a view id. The
 * root view is looked up lazily and cached, and typed lookups, string resources, the shared
 * session and analytics managers are reached through the activity. Text edits and clicks are
 * forwarded to the small callback interfaces declared here. Subclasses must implement initialize,
 * and may override the empty onActivityResult and onSaveInstanceState hooks. Starting a
 * sub-activity goes through the activity, which must implement SubActivityStarter and is handed
 * this handler with each request.
 */
package com.brivovio.qandroidapp.post;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.brivovio.qandroidapp.managers.QAnalytics;
import com.brivovio.qandroidapp.managers.QSessionManager;
import com.brivovio.qandroidapp.objects.BaseEnums;
import com.brivovio.qandroidapp.utils.Utils;

import java.util.List;
import java.util.Locale;

abstract class AbstractActivityPartHandler<TActivity extends Activity> {
	/**
	 * Id of this part's root view, resolved by the first getMainView call rather than in the
	 * constructor.
	 */
	private final int _viewId;
	protected final TActivity _activity;
	private View _view;

	interface TextViewChangeHandler {
		void handleTextChange(TextView textView, String text, boolean isTextEmpty);
	}

	interface SelectionDialogResultHandler {
		void handleResult(View view, int selectedIx);
	}

	AbstractActivityPartHandler(TActivity activity, int viewId) {
		_activity = activity;
		_viewId = viewId;
	}

	public abstract void initialize(Bundle savedInstanceState);

	public View getMainView() {
		// A null result is not cached, so if the view is missing from the layout the lookup is
		// retried on the next call.
		if (_view == null)
			_view = findView(_viewId);

		return _view;
	}

	protected Context getContext() {
		return _activity.getApplicationContext();
	}

	/**
	 * The cast throws ClassCastException if the activity does not implement SubActivityStarter;
	 * this handler is passed along with the request.
	 */
	protected void startActivityForResult(int requestCode, Intent intent) {
		((SubActivityStarter) _activity).startActivityForResult(requestCode, intent, this);
	}

	protected QSessionManager getSessionManager() {
		return QSessionManager.sharedInstance(_activity.getApplicationContext());
	}

	protected void onActivityResult(int requestCode, Intent data, int resultCode) {
	};

	/**
	 * Returns null when no view has the id; the typed variants below throw ClassCastException if
	 * the view is of another class.
	 */
	protected View findView(int id) {
		return _activity.findViewById(id);
	}

	protected TextView findTextView(int id) {
		return (TextView) findView(id);
	}

	protected EditText findEditText(int id) {
		return (EditText) findView(id);
	}

	protected AutoCompleteTextView findAcTextView(int id) {
		return (AutoCompleteTextView) findView(id);
	}

	protected final String S(int resourceId) {
		return _activity.getString(resourceId);
	}

	protected final void setVisibility(int visibility) { getMainView().setVisibility(visibility); }

	public void onSaveInstanceState(Bundle savedInstanceState) {
	};

	protected QAnalytics getAnalytics() {
		return QAnalytics.sharedInstance(_activity.getApplicationContext());
	}

	/**
	 * Each call adds one more listener, so dispatching twice for the same view runs the handler
	 * twice per edit.
	 */
	protected final void dispatchTextChange(TextView view, TextViewChangeHandler textViewChangeHandler) {
		view.addTextChangedListener(makeDelegatingTextChangeListener(view, textViewChangeHandler));
	}

	private TextWatcher makeDelegatingTextChangeListener(final TextView tv, final TextViewChangeHandler changeHandler) {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence str, int start, int before, int count) {
				// Reads the view's whole current text, not just the changed slice; isTextEmpty is
				// true only for a zero-length string.
				String text = tv.getText().toString();
				boolean isTextEmpty = text.equalsIgnoreCase("");
				try {
					// Only a NumberFormatException is caught; if the retry with empty text throws
					// one as well, it propagates.
					changeHandler.handleTextChange(tv, text, isTextEmpty);
				} catch (NumberFormatException e) {
					// Text that is not a number, such as a lone "." or one too large, stores no value.
					changeHandler.handleTextChange(tv, "", true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	protected void attachSelectDialog(final View view, final String title, final List<String> items,
			final SelectionDialogResultHandler resultHandler) {
		// Replaces any earlier click listener on the view; items is read on each click, so later
		// changes to the list show up in the dialog.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.showSelectionDialog(_activity, title, items,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int selectedIx) {
								resultHandler.handleResult(view, selectedIx);
							}
						});
			}
		});
	}

	/**
	 * In Persian, a left-to-right mark is put before each hint so Latin or numeric hints keep
	 * their direction. A view with no hint gets the mark alone.
	 */
	protected void ensureLeftToRightHint(TextView... textViews) {
		if (isPersianLanguage()) {
			for (TextView textView : textViews) {
				// Each call prepends another mark, so calling twice on the same view leaves two
				// marks before the hint.
				textView.setHint("\u200E" + (textView.getHint() == null ? "" : textView.getHint()));
			}
		}
	}

	private boolean isPersianLanguage() {
		// Reads the default locale at call time and compares its language code case-insensitively.
		return Locale.getDefault().getLanguage().equalsIgnoreCase(BaseEnums.Language.persian.languageCode);
	}
}

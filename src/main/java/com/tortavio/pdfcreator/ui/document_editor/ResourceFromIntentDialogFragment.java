/*
 * Asks whether a resource, named by the type string in the arguments, goes on the current page or
 * a new one. On OK it reports the choice by calling the target fragment's onActivityResult with
 * RESULT_OK and the activity's intent, carrying KEY_ACTION and KEY_RESOURCE_TYPE. The host must be
 * a DocumentEditorActivity, and a target fragment must be set before OK is pressed.
 */
package com.tortavio.pdfcreator.ui.document_editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.tortavio.pdfcreator.R;

public class ResourceFromIntentDialogFragment extends DialogFragment {
	public static final String FRAGMENT_TAG = "ResourceFromIntentDialogFragment";
	public static final String VALUE_IMAGE = "image";
	public static final String VALUE_TEXT = "text";
	public static final String KEY_RESOURCE_TYPE = "keyResourceType";

	public static final String KEY_ACTION = "keyAction";
	public static final String VALUE_CURRENT_PAGE = "valueCurrentPage";
	public static final String VALUE_NEW_PAGE = "valueNewPage";
	private DocumentEditorActivity activity;

	/**
	 * The type is kept in the arguments rather than a field, so it is still there after the dialog
	 * is recreated.
	 */
	static public ResourceFromIntentDialogFragment getInstance(String resourceType) {
		ResourceFromIntentDialogFragment ret = new ResourceFromIntentDialogFragment();
		Bundle args = new Bundle();
		args.putString(KEY_RESOURCE_TYPE, resourceType);
		ret.setArguments(args);
		return ret;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host of any other class makes this cast throw ClassCastException.
		this.activity = (DocumentEditorActivity) activity;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The resource type string is inserted into the title's format string.
		builder.setTitle(activity.getString(R.string.import_resource_title,
				getArguments().getString(KEY_RESOURCE_TYPE)));
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_resource_from_intent, null);
		String[] options = getResources().getStringArray(R.array.types_array);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, options);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		RadioButton currentRadioButton = view.findViewById(R.id.currentPage);
		builder.setView(view).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// New page is chosen unless the current-page radio button is checked, so it also
				// covers the case where nothing is selected.
				String action = currentRadioButton.isChecked() ? VALUE_CURRENT_PAGE : VALUE_NEW_PAGE;
				// The extras are written into the activity's own intent object, so they remain on
				// getIntent after the dialog closes.
				Intent intent = activity.getIntent();
				intent.putExtra(KEY_ACTION, action);
				intent.putExtra(KEY_RESOURCE_TYPE, getArguments().getString(KEY_RESOURCE_TYPE));
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
				dismiss();
			}
		}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				ResourceFromIntentDialogFragment.this.dismiss();
			}
		});

		return builder.create();
	}
}

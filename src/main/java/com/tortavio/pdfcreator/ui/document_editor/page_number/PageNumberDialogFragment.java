/*
 * Lets the user edit page-number settings in a dialog and previews them live on an example text
 * field. onCreateDialog reads a PageNumberData and a background color from the arguments, keeps a
 * copy of the starting data, fills the controls and wires them to handlers. Each handler writes
 * its change straight into the working PageNumberData and restyles the preview. The style field is
 * a bit set (bold 4, italic 2, underline 1), and the italic and underline handlers keep those two
 * bits mutually exclusive. OK hands the edited data to the listener, Cancel hands back the copy,
 * and both dismiss the dialog.
 */
package com.tortavio.pdfcreator.ui.document_editor.page_number;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.tortavio.pdfcreator.R;
import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.tortavio.pdfcreator.ui.document_editor.model.PageNumberData;
import com.tortavio.pdfcreator.ui.document_editor.widget.PageWidget;

public class PageNumberDialogFragment extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener, ColorPickerDialogListener {
	public static final String KEY_PAGE_NUMBER_DATA = "keyPageNumberData";
	public static final String KEY_PAGE_COLOR_DATA = "keyPageColorData";
	public static final String FRAGMENT_TAG = "PageColorDialogFragment";

	private RelativeLayout settingLayout;
	private View colorView;
	private EditText exampleTextView;
	private CheckBox underlineCheckBox;
	private CheckBox italicCheckBox;
	/**
	 * Working settings, changed in place by the handlers and passed to the listener on OK.
	 */
	private PageNumberData pageNumberData;
	/**
	 * Copy taken before any control is wired up, passed back on Cancel.
	 */
	private PageNumberData originalPageNumberData;
	private OnPageNumberListener listener;

	/**
	 * Set while one style checkbox unchecks the other, so the second box's handler returns early
	 * instead of rewriting style bits and spans.
	 */
	private boolean programmaticallyChange = false;
	private static final String TAG = "PageNumberDialogFragmen";

	/**
	 * The listener is also the target fragment, so a fragment recreated by the system takes it
	 * back in onCreateDialog.
	 */
	public static PageNumberDialogFragment getInstance(PageNumberData pageNumberData, int color, OnPageNumberListener listener) {
		PageNumberDialogFragment fragment = new PageNumberDialogFragment();
		Bundle args = new Bundle();
		args.putParcelable(KEY_PAGE_NUMBER_DATA, pageNumberData);
		args.putInt(KEY_PAGE_COLOR_DATA, color);
		fragment.setArguments(args);
		fragment.listener = listener;
		fragment.setTargetFragment((Fragment) listener, 0);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		listener = (OnPageNumberListener) getTargetFragment();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.fragment_page_number, null);

		pageNumberData = getArguments().getParcelable(KEY_PAGE_NUMBER_DATA);
		final int color = getArguments().getInt(KEY_PAGE_COLOR_DATA);

		originalPageNumberData = pageNumberData.copy();

		settingLayout = view.findViewById(R.id.settingLayout);
		exampleTextView = view.findViewById(R.id.exampleTextView);

		exampleTextView.setBackgroundColor(color);

		final Switch enabledSwitch = view.findViewById(R.id.enabledSwitch);
		final EditText sizeEditText = view.findViewById(R.id.sizeEditText);
		final EditText marginEditText = view.findViewById(R.id.marginEditText);
		// The listener is attached before setChecked so the initial state runs through
		// onCheckedChanged and enableViews, which is why settingLayout and exampleTextView must be
		// found first; setChecked only calls back when the state actually changes.
		enabledSwitch.setOnCheckedChangeListener(this);
		enabledSwitch.setChecked(pageNumberData.isEnabled());
		sizeEditText.setText(String.valueOf(pageNumberData.size));
		marginEditText.setText(String.valueOf(pageNumberData.margin));

		sizeEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				try{

					// Clamps the size to 10..50: empty text or a value under 10 gives 10, over 50
					// gives 50, and text that does not parse as an int, such as a number past int
					// range, gives 50. Typing 25 passes through 2 (stored as 10) before reaching
					// 25.
					if (!TextUtils.isEmpty(charSequence.toString()) && Integer.parseInt(charSequence.toString()) >= 10) {
						if(Integer.parseInt(charSequence.toString()) > 50){
							pageNumberData.size = 50;
						}else
							pageNumberData.size = Integer.parseInt(charSequence.toString());
					}
					else
						pageNumberData.size = 10;

				}catch (NumberFormatException e){
					pageNumberData.size = 50;
				}

				// setTextSize(float) takes scaled pixels, so the preview follows the user's text
				// scale.
				exampleTextView.setTextSize(pageNumberData.size);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		marginEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Clamps the margin to 0..50: empty text or a negative value gives 0 and anything
				// over 50 gives 50, so 80 becomes 50.
				if (!TextUtils.isEmpty(charSequence.toString()) && Integer.parseInt(charSequence.toString()) >= 0){
					if(Integer.parseInt(charSequence.toString()) > 50){
						pageNumberData.margin = 50;
					}else
						pageNumberData.margin = Integer.parseInt(charSequence.toString());
				}
				else{
					pageNumberData.margin = 0;
				}

				// setPadding takes raw pixels, and the same margin goes on all four sides of the
				// preview.
				exampleTextView.setPadding(pageNumberData.margin, pageNumberData.margin, pageNumberData.margin, pageNumberData.margin);
			}

			@Override
			public void afterTextChanged(Editable editable) {

			}
		});

		colorView = view.findViewById(R.id.colorView);
		colorView.setBackgroundColor(pageNumberData.color);
		colorView.setOnClickListener(this);

		CheckBox boldCheckBox = view.findViewById(R.id.boldCheckBox);
		italicCheckBox = view.findViewById(R.id.italicCheckBox);
		underlineCheckBox = view.findViewById(R.id.underlineCheckBox);

		boldCheckBox.setOnCheckedChangeListener(this);
		italicCheckBox.setOnCheckedChangeListener(this);
		underlineCheckBox.setOnCheckedChangeListener(this);

		// Listeners are already attached, so these calls restyle the preview and also rewrite
		// style bits; a stored italic style, for example, runs the italic branch, which clears the
		// underline bit.
		boldCheckBox.setChecked(pageNumberData.isBold());
		italicCheckBox.setChecked(pageNumberData.isItalic());
		underlineCheckBox.setChecked(pageNumberData.isUnderline());

		Spinner fontSpinner = view.findViewById(R.id.fontSpinner);
		fontSpinner.setAdapter(new FontsSpinnerAdapter(getActivity()));
		fontSpinner.setOnItemSelectedListener(this);
		// setSelection leads the spinner to report the row through onItemSelected, which sets the
		// preview typeface; an unknown font name maps to row 0.
		fontSpinner.setSelection(getFontPosition(pageNumberData.font));

		Spinner positionSpinner = view.findViewById(R.id.positionSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.positions_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		positionSpinner.setAdapter(adapter);
		positionSpinner.setOnItemSelectedListener(this);
		// Stored positions -1, 0 and 1 map to rows 0, 1 and 2 of positions_array.
		positionSpinner.setSelection(getPositionPosition(pageNumberData.position));

		exampleTextView.setTextSize(pageNumberData.size);
		exampleTextView.setPadding(pageNumberData.margin, pageNumberData.margin, pageNumberData.margin, pageNumberData.margin);
		exampleTextView.setTextColor(pageNumberData.color);

		// transparent spans over characters 0..1 and 2..3 of the example text
		ForegroundColorSpan transColor = new ForegroundColorSpan(Color.argb(0, 0, 0, 0));
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(exampleTextView.getText());
		spannableStringBuilder.setSpan(transColor, 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		exampleTextView.setText(spannableStringBuilder);

		ForegroundColorSpan transColor1 = new ForegroundColorSpan(Color.argb(0, 0, 0, 0));
		// Built from the text that already carries the first span, so both spans survive this
		// second setText.
		SpannableStringBuilder spannableStringBuilder1 = new SpannableStringBuilder(exampleTextView.getText());
		spannableStringBuilder1.setSpan(transColor1, 2, 3, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		exampleTextView.setText(spannableStringBuilder1);

		// Runs after every control exists, since it disables each descendant of settingLayout when
		// page numbers are off.
		enableViews();

		view.findViewById(R.id.okButton).setOnClickListener(this);
		view.findViewById(R.id.cancelButton).setOnClickListener(this);

		builder.setView(view);

		return builder.create();
	}

	/**
	 * Finds the spinner row whose Font name equals the stored string, in values() order; no match,
	 * including a null font, falls back to row 0.
	 */
	private int getFontPosition(String font) {
		PageWidget.Font[] values = PageWidget.Font.values();
		for (int position = 0; position < values.length; position++) {
			if (values[position].name.equals(font)) {
				return position;
			}
		}
		return 0;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.okButton) {
			if (listener != null) {
				// Passes the working object with every edit already applied; the dialog closes
				// whether or not a listener is set.
				listener.onPageNumberSelected(pageNumberData);
			}
			dismiss();
		} else if (view.getId() == R.id.cancelButton) {
			if (listener != null) {
				// Passes the copy taken in onCreateDialog, so the caller receives the settings as
				// they were before editing.
				listener.onPageNumberNotSelected(originalPageNumberData);
			}
			dismiss();
		} else if (view.getId() == R.id.colorView) {
			// Opens the color picker at the current color without an alpha slider; the chosen
			// color comes back through onColorSelected.
			ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
			                             .setDialogId(-102)
			                             .setColor(pageNumberData.color)
			                             .setShowAlphaSlider(false)
			                             .create();
			dialog.setColorPickerDialogListener(this);
			dialog.show(getActivity().getSupportFragmentManager(), "ColorPickerDialog");
		}
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// Data, preview text and swatch are updated together so they stay in step.
		pageNumberData.color = color;
		exampleTextView.setTextColor(pageNumberData.color);
		colorView.setBackgroundColor(pageNumberData.color);
	}

	@Override
	public void onDialogDismissed(int dialogId) {
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		// Each branch either sets a span on this copy and puts it back with setText, or removes
		// spans in place from the field's own text.
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(exampleTextView.getText());
		if (compoundButton.getId() == R.id.boldCheckBox) {
			StyleSpan bold = new StyleSpan(Typeface.BOLD);
			if (checked) {
				spannableStringBuilder.setSpan(bold, 0, exampleTextView.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				exampleTextView.setText(spannableStringBuilder);

				// Sets bit 2 (value 4); repeating it leaves style unchanged.
				pageNumberData.style |= 1 << 2;
			} else {
				StyleSpan[] spans = exampleTextView.getText().getSpans(0, exampleTextView.getText().length(), StyleSpan.class);
				for (StyleSpan span : spans) {
					if (span.getStyle() == Typeface.BOLD) {
						exampleTextView.getText().removeSpan(span);
					}
				}

				// XOR clears bit 2 only when it is set, which holds while the box was checked;
				// from style 6, unchecking gives 2.
				pageNumberData.style ^= 1 << 2;
			}
		} else if (compoundButton.getId() == R.id.italicCheckBox) {
			if (programmaticallyChange)
				return;
			StyleSpan italic = new StyleSpan(Typeface.ITALIC);
			if (checked) {
				spannableStringBuilder.setSpan(italic, 0, exampleTextView.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				exampleTextView.setText(spannableStringBuilder);

				// Forces bits 1 and 0 on, then XOR clears bit 0 below, so only italic remains
				// whatever the underline bit was. From style 0: OR gives 3 and XOR gives 2. From 5
				// (bold and underline): 7, then 6.
				pageNumberData.style = pageNumberData.style | 1 << 1 | 1;

				// The guard makes the underline handler return, so its span removal and bit
				// changes do not run; the underline spans and bit are cleared here instead.
				programmaticallyChange = true;
				underlineCheckBox.setChecked(false);
				programmaticallyChange = false;

				UnderlineSpan[] underlineSpans = exampleTextView.getText().getSpans(0, exampleTextView.getText().length(), UnderlineSpan.class);
				for (UnderlineSpan span : underlineSpans) {
					exampleTextView.getText().removeSpan(span);
				}
				pageNumberData.style ^= 1;
			} else {
				StyleSpan[] spans = exampleTextView.getText().getSpans(0, exampleTextView.getText().length(), StyleSpan.class);
				for (StyleSpan span : spans) {
					if (span.getStyle() == Typeface.ITALIC) {
						exampleTextView.getText().removeSpan(span);
					}
				}
				pageNumberData.style ^= 1 << 1;
			}
		} else if (compoundButton.getId() == R.id.underlineCheckBox) {
			if (programmaticallyChange)
				return;
			UnderlineSpan underline = new UnderlineSpan();
			if (checked) {
				spannableStringBuilder.setSpan(underline, 0, exampleTextView.getText().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				exampleTextView.setText(spannableStringBuilder);

				// Mirror of the italic path: from style 2, OR gives 3 and XOR on bit 1 gives 1,
				// leaving only underline set.
				pageNumberData.style = pageNumberData.style | 1 << 1 | 1;

				programmaticallyChange = true;
				italicCheckBox.setChecked(false);
				programmaticallyChange = false;

				StyleSpan[] styleSpans = exampleTextView.getText().getSpans(0, exampleTextView.getText().length(), StyleSpan.class);
				for (StyleSpan span : styleSpans) {
					if (span.getStyle() == Typeface.ITALIC) {
						exampleTextView.getText().removeSpan(span);
					}
				}
				pageNumberData.style ^= 1 << 1;
			} else {
				UnderlineSpan[] spans = exampleTextView.getText().getSpans(0, exampleTextView.getText().length(), UnderlineSpan.class);
				for (UnderlineSpan span : spans) {
					exampleTextView.getText().removeSpan(span);
				}
				// XOR clears bit 0, relying on it being set while underline was checked.
				pageNumberData.style ^= 1;
			}
		} else if (compoundButton.getId() == R.id.enabledSwitch) {
			// Stored as 1 or 0 rather than a boolean.
			pageNumberData.enabled = checked ? 1 : 0;
			enableViews();
		}
	}

	/**
	 * Descendants of settingLayout are enabled or disabled, and the preview is hidden with
	 * INVISIBLE so it still keeps its space in the layout.
	 */
	private void enableViews() {
		enableViewGroups(settingLayout, pageNumberData.isEnabled());
		exampleTextView.setVisibility(pageNumberData.isEnabled() ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Walks the tree depth-first, enabling each nested group's children before the group itself;
	 * the top viewGroup's own enabled state is left as is.
	 */
	private void enableViewGroups(ViewGroup viewGroup, boolean enable) {
		for (int i = 0; i < viewGroup.getChildCount(); ++i) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				enableViewGroups((ViewGroup) child, enable);
			}
			child.setEnabled(enable);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
		if (adapterView.getId() == R.id.fontSpinner) {
			// The position relies on the spinner using FontsSpinnerAdapter, whose rows follow
			// Font.values() order.
			PageWidget.Font font = PageWidget.Font.values()[position];
			if (font.equals(PageWidget.Font.DEFAULT)) {
				exampleTextView.setTypeface(Typeface.DEFAULT);
			} else {
				Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), font.assetName);
				exampleTextView.setTypeface(typeface);
			}

			// Stores the Font's name string, the same value getFontPosition matches when the
			// dialog opens again.
			pageNumberData.font = font.name;
		} else if (adapterView.getId() == R.id.positionSpinner) {
			// Rows 0, 1 and 2 of positions_array become start, center and end gravity; any other
			// row leaves gravity unchanged.
			switch (position) {
				case 0:
					exampleTextView.setGravity(Gravity.START);
					break;
				case 1:
					exampleTextView.setGravity(Gravity.CENTER_HORIZONTAL);
					break;
				case 2:
					exampleTextView.setGravity(Gravity.END);
					break;
				default:
					break;
			}
			// Stored as row minus one, so start, center and end become -1, 0 and 1;
			// getPositionPosition reverses it.
			pageNumberData.position = position - 1;
		}
	}

	private int getPositionPosition(int position) {
		return position + 1;
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}

	/**
	 * Implemented by the target fragment; it receives the edited data on OK and the pre-edit copy
	 * on Cancel.
	 */
	public interface OnPageNumberListener {
		void onPageNumberSelected(PageNumberData pageNumberData);

		void onPageNumberNotSelected(PageNumberData originalPageNumberData);
	}
}

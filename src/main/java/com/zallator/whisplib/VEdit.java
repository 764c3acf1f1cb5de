/*
 * Builds a single-line monospace EditText placed by margins in a RelativeLayout, with pixel text
 * size, colours and an input type chosen from a code. Each text value, the initial one at
 * construction and each later edit, is posted to whisp.handler as message 10000, with idTextPad in
 * arg1 and the text in obj, so the receiver can tell the fields apart.
 */
package com.zallator.whisplib;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.RelativeLayout;

public class VEdit extends EditText {

	int idTextPad;

	public VEdit(Context context, int x, int y, int w, int h, int inputType, String aText, int TextSize,
			int textColor,int bColor, int id_text) {
		super(context);

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(w, h);
		rl.setMargins(x, y, 0, 0);
		this.setPadding(0, 0, 0, 0);
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextSize);
		this.setLayoutParams(rl);
		this.setTextColor(textColor);
		this.setBackgroundColor(bColor);

		this.setLines(1);
		this.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL));
		this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// Re-applies the current size in pixels, which equals the TextSize set above.
		this
				.setTextSize(TypedValue.COMPLEX_UNIT_PX, this
						.getTextSize());
		// Empty text is not set; aText must not be null, since isEmpty is called on it.
		if (!aText.isEmpty())
			setText(aText);
		idTextPad = id_text;

		// inputType picks the input type: 0 text, 1 numeric, 2 masked password, others
		// text. Suggestions are off in every case.
		switch (inputType) {
		case 0:
			setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			break;
		case 1:
			this.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			break;
		case 2:
			this.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

			this.setTransformationMethod(PasswordTransformationMethod
					.getInstance());

			break;
		default:
			setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			break;
		}

		this.addTextChangedListener(new GenericTextWatcher(this));

		// Posted at once, so the receiver gets the starting text, even an empty one, before any
		// edit.
		Message msg = new Message();
		msg.what = 10000;
		msg.arg1 = idTextPad;
		msg.obj = aText;
		whisp.handler.sendMessageDelayed(msg, 0);

	}

	private class GenericTextWatcher implements TextWatcher {
		VEdit edit;

		GenericTextWatcher(VEdit aEdit) {
			edit = aEdit;
		}

		/**
		 * Fires after each change and sends the field's full current text, not only the changed
		 * part.
		 */
		public void afterTextChanged(Editable s) {
			Message msg = new Message();
			msg.what = 10000;
			msg.arg1 = edit.idTextPad;
			msg.obj = s.toString();
			whisp.handler.sendMessageDelayed(msg, 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

};

/*
 * EditText that keeps at most eight hex digits and reads them as one 32-bit value, so addresses up
 * to FFFFFFFF fit in an int. onTextChanged strips unwanted characters as they are entered, and
 * getIntValue parses the text with a 0x prefix.
 */
package idv.aqua.bulldog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditAddr extends EditText {
	private static final int SIGN_BIT = 0x80000000;
	private static final int NUMERIC_MASK = 0x7fffffff;
	
	public EditAddr(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public EditAddr(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EditAddr(Context context) {
		super(context);
	}
	
	private boolean isHexDigit(char ch) {
		boolean result = false;
		switch (ch) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
		case 'a':
		case 'A':
		case 'b':
		case 'B':
		case 'c':
		case 'C':
		case 'd':
		case 'D':
		case 'e':
		case 'E':
		case 'f':
		case 'F':
			result = true;
		}
		return result;
		
	}
	
	@Override
	protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
		// Checks the characters just typed or pasted, last first, and removes each one that is not
		// a hex digit or goes past the eighth.
		for (int i = start + lengthAfter - 1; i >= start; --i) {
			// The length check uses the whole current text. Example: with seven digits present,
			// pasting "12" makes nine characters, so '2' is deleted; the text is then eight long,
			// and '1' stays. The delete calls onTextChanged again with an empty range, so that
			// call does nothing.
			if (getText().length() > 8 || !isHexDigit(getText().charAt(i)))	{
				getText().delete(i, i + 1);
			}
		}
		
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	public int getIntValue() {
		int result = 0;
		if (getText().length() == 0) {
			result = 0;
		} else {
			String str = "0x" + getText().toString();
			long num = 0;
			try {
				num = Long.decode(str);
			} catch (Throwable t) {
				// unparsable input counts as 0
			}

			// Eight hex digits fit in 32 bits. For a value with bit 31 set, that bit is put back
			// as SIGN_BIT: FFFFFFFF decodes to 4294967295 and becomes the int -1, which has the
			// same bits.
			if ((num & (~(long)NUMERIC_MASK)) != 0)
			{
				result = ((int)(num & NUMERIC_MASK)) | SIGN_BIT;
			} else {
				result = (int)(num & NUMERIC_MASK);
			}
		}
		return result;
	}
}

/*
 * EditText for an unsigned decimal value of mSize bytes, 4 by default, checked as a long and
 * returned as int bits. setDataSize changes the width and clears text that no longer fits.
 * onTextChanged removes the last typed digit on overflow, and uint32ToLong turns int bits back
 * into the unsigned value.
 */
package idv.aqua.bulldog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditInt extends EditText {
	private static final int SIGN_BIT = 0x80000000;
	private static final int NUMERIC_MASK = 0x7fffffff;
	private static final long SIGN_BIT_IN_LONG = 1l << 31;
	public static final long MAX_VALUE = (1l << 32) - 1l;
	public static final long MIN_VALUE = 0;
	private int mSize = 4;
	
	/**
	 * Example: -1 has all bits set and gives 4294967295.
	 */
	public static long uint32ToLong(int u) {
    	if ((u & SIGN_BIT) != 0) {
    		return (long)(u & NUMERIC_MASK) | SIGN_BIT_IN_LONG;
    	}
    	return u;
    }
	
	public EditInt(Context context) {
		super(context);
	}
	
	public EditInt(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EditInt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setDataSize(int sizeInByte) {
		mSize = sizeInByte;
		int len = getText().length();
		// One or two digits give at most 99, which fits in one byte, so only longer text is
		// checked. Example: with size 1 the limit is 256, so "300" is cleared.
		if (len >= 3) {
			long number = Long.parseLong(getText().toString());
			long limit = 1l << (mSize * 8);
			if (number >= limit) {
				getText().clear();
			}
		}
	}
	
	@Override
	protected void onTextChanged (CharSequence text, int start, int lengthBefore, int lengthAfter) {
		int len = text.length();
		// A single digit always fits, and an overflowing value loses the last digit typed. parseLong
		// throws on non-digit text, so input must stay decimal digits.
		if (len > 1) {
			long number = Long.parseLong(text.toString());
			long limit = 1l << (mSize * 8);
			// Example: with size 1 and text "25", typing '6' makes 256, which is not below 256, so
			// the '6' is removed.
			if (number >= limit) {
				getText().delete(start + lengthAfter - 1, start + lengthAfter);
			}
		}
		
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	public int getIntValue() {
		int result = 0;
		if (getText().length() == 0) {
			result = 0;
		} else {
			String str = getText().toString();
			long num = Long.parseLong(str);
			
			// A size-4 value runs up to 4294967295. Bit 31 is carried over as SIGN_BIT, so that
			// maximum comes back as the int -1.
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

/*
 * An EditText that always shows its layout's left compound drawable and shows the right one, a
 * clear icon, only while the field holds text. The constructor removes the right drawable,
 * onPreDraw adds or removes it whenever emptiness changes, and a touch lifted near the right edge
 * clears the text.
 */
package com.android.appshare;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

public class SearchEditText extends EditText {
    private Drawable mMagnifyingGlass;
    private Drawable mClearSearch;
    /**
     * Starts true to match the constructor, which leaves only the left drawable in place.
     */
    private boolean mMagnifyingGlassShown = true;

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMagnifyingGlass = getCompoundDrawables()[0];
        mClearSearch = getCompoundDrawables()[2];
        if (mClearSearch != null) {
            setCompoundDrawables(mMagnifyingGlass, null, null, null);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mClearSearch != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Any touch released within 80 pixels of the right edge clears the text, even
                // while the icon is hidden; the event still goes on to normal handling.
                if (event.getX() > (getWidth() - 80)) {
                    setText(null);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onPreDraw(){
        boolean isNull = TextUtils.isEmpty(getText());
        if (mMagnifyingGlassShown != isNull) {
            mMagnifyingGlassShown = isNull;
            if (mMagnifyingGlassShown) {
                setCompoundDrawables(mMagnifyingGlass, null, null, null);
            } else {
                setCompoundDrawables(mMagnifyingGlass, null, mClearSearch, null);
            }
            // Cancels this draw pass so the frame is drawn again with the new drawables.
            return false;
        }
        return super.onPreDraw();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        return super.onKeyPreIme(keyCode, event);
    }
}

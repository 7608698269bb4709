/*
 * A GridView that, once a touch listener is set, reports touches landing on no item to that
 * listener while still letting the grid process them. The listener's return value then decides
 * whether the touch counts as consumed.
 */
package com.mironix.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends GridView {

    /**
     * Null by default, which leaves touch handling exactly as in GridView.
     */
    OnTouchInvalidPositionListener mTouchInvalidPosListener;
    
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public static interface OnTouchInvalidPositionListener {
        /**
         * 
         * @param action see {@link MotionEvent#getActionMasked()}
         * @return Return true if the listener has consumed the event, false otherwise
         */
        public boolean onTouchInvalidPosition(int action);
    }
    
    public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
        mTouchInvalidPosListener = listener;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean retValue = false;
        if (mTouchInvalidPosListener == null) {
            retValue = super.onTouchEvent(event);
        } else if (!isEnabled()) {
            // A disabled grid mirrors View's own rule: it consumes touches when clickable or
            // long-clickable, but runs no touch logic.
            retValue =  isClickable() || isLongClickable();
        } else if (pointToPosition((int)event.getX(), (int)event.getY()) == INVALID_POSITION) {
            // The grid still sees the event so its scroll and touch state stay consistent, but its
            // return value is ignored in favour of the listener's.
            super.onTouchEvent(event);
            retValue = mTouchInvalidPosListener.onTouchInvalidPosition(event.getActionMasked());
        } else {
            retValue = super.onTouchEvent(event);
        }
        return retValue;
    }
}

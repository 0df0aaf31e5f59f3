package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Stand-in for the BottomNavigationViewEx library, which no registry here serves: the members the
 * app calls, on material's BottomNavigationView.
 */
public class BottomNavigationViewEx extends BottomNavigationView {
    private boolean shiftingMode = true;
    private boolean textVisible = true;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Material's bar has no switch for its item animation; the items keep their default one. */
    public BottomNavigationViewEx enableAnimation(boolean enable) {
        return this;
    }

    /** Shifting mode shows only the selected item's label. */
    public BottomNavigationViewEx enableShiftingMode(boolean enable) {
        shiftingMode = enable;
        updateLabels();
        return this;
    }

    /** Item shifting moves the selected item's icon and label sideways. */
    public BottomNavigationViewEx enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
        return this;
    }

    public BottomNavigationViewEx setTextVisibility(boolean visible) {
        textVisible = visible;
        updateLabels();
        return this;
    }

    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        return (BottomNavigationItemView) ((BottomNavigationMenuView) getChildAt(0)).getChildAt(position);
    }

    private void updateLabels() {
        setLabelVisibilityMode(!textVisible ? LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED
                : shiftingMode ? LabelVisibilityMode.LABEL_VISIBILITY_SELECTED : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }
}

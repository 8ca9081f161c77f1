/*
 * Shows, as a dialog without a title, whatever view was given to setLayout. setLayout has to be
 * called before the dialog creates its view, because onCreateView returns that field, which is
 * null otherwise.
 */
package de.veldalin.bosch.baudoku.constructiondocuments.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CustomContentDialog extends DialogFragment {

    private View layout;

    public CustomContentDialog() {
        int style = DialogFragment.STYLE_NO_TITLE;
        // Keeps the current theme and changes only the style.
        int theme = getTheme();
        setStyle(style, theme);
    }

    public void setLayout(View layout) {
        this.layout = layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is not inflated here; it is the one passed to setLayout, or null.
        return layout;
    }

}

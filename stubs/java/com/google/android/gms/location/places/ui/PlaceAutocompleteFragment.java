// Stands in for PlaceAutocompleteFragment of the retired Google Places API: a plain search field
// whose text is handed to the listener as the place when the user presses search or enter.
package com.google.android.gms.location.places.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class PlaceAutocompleteFragment extends Fragment {

    private PlaceSelectionListener listener;

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EditText searchField = new EditText(inflater.getContext());
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint("Search a place");
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
                if (actionId != EditorInfo.IME_ACTION_SEARCH && !enterKey)
                    return false;
                // A hardware enter arrives as key down then up; only the down selects. An empty
                // search selects nothing.
                String text = view.getText().toString().trim();
                if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && listener != null && !text.isEmpty()) {
                    // The place is only the typed text. Nothing is looked up, and onError is never
                    // called, unlike the real fragment, which reports errors through the listener.
                    listener.onPlaceSelected(() -> text);
                }
                return true;
            }
        });
        return searchField;
    }
}

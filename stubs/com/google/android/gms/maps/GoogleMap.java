// Stand-in for the maps renderer. Each marker is a plain row with its title (and its icon); a tap
// on a row opens the marker's info window, built by the InfoWindowAdapter or from the title, and
// a tap on that window calls the OnInfoWindowClickListener.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final Context context;
    private final LinearLayout view;
    private final TextView cameraLabel;
    private final LinearLayout markerRows;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(Context context) {
        this.context = context;
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        cameraLabel = new TextView(context);
        view.addView(cameraLabel);
        markerRows = new LinearLayout(context);
        markerRows.setOrientation(LinearLayout.VERTICAL);
        view.addView(markerRows);
    }

    View getView() {
        return view;
    }

    public void clear() {
        markerRows.removeAllViews();
        closeInfoWindow();
    }

    /**
     * Only writes the camera as text, while the Maps SDK pans and zooms the map.
     */
    public void moveCamera(CameraUpdate update) {
        String text = "Centre " + update.target;
        if (update.bounds != null) {
            text += " showing " + update.bounds.southwest + " to " + update.bounds.northeast;
        }
        cameraLabel.setText(text);
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView row = new TextView(context);
        row.setText(marker.getTitle() != null ? marker.getTitle() : marker.getPosition().toString());
        row.setCompoundDrawablesWithIntrinsicBounds(marker.getIconResourceId(), 0, 0, 0);
        row.setPadding(16, 16, 16, 16);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker);
            }
        });
        markerRows.addView(row);
        return marker;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    private void showInfoWindow(final Marker marker) {
        closeInfoWindow();
        // The Maps SDK draws getInfoContents output inside its default window frame and shows the
        // window as a rendered image. Here the contents view is shown bare, as a live view.
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        if (window == null && infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            TextView title = new TextView(context);
            title.setText(marker.getTitle());
            window = title;
        }
        window.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
            }
        });
        view.addView(window);
    }

    private void closeInfoWindow() {
        if (view.getChildCount() > 2) {
            view.removeViewAt(2);
        }
    }
}

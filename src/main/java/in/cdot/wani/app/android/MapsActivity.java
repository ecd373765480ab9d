/*
 * Shows a map where the user searches for a place and sees nearby stored Wi-Fi access points as
 * markers. onCreate opens a readable database through AccessPointDbHelper, scales the marker icon
 * and requests both the map and the place search fragment, with this activity as the callback for
 * each. onMapReady stores the map, which onPlaceSelected needs. Each selection geocodes the
 * address, rebuilds accessPoints from the waniap table and measures each point's distance with
 * distanceMeters. The database opened in onCreate is closed in onDestroy.
 */
package in.cdot.wani.app.android;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;

import in.cdot.wani.app.android.sangatech.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback, PlaceSelectionListener {
    String logTag = "MapsActivity";
    private GoogleMap googleMap;
    private AccessPointDbHelper dbHelper;
    private SQLiteDatabase database;
    Marker marker;
    Bitmap markerIcon;
    List<AccessPoint> accessPoints = new ArrayList<>();
    RelativeLayout parentLayout;

    /**
     * Returns the great-circle distance in metres between two latitude/longitude pairs given in
     * degrees. The Haversine central angle c is scaled by a radius of 3958.75 miles and then by
     * 1609 metres per mile. Example: points one degree of latitude apart give c ≈ 0.017453, about
     * 69.09 miles, which is about 111,170 m. The boxed Double arguments throw NullPointerException
     * if any of them is null.
     */
    public Double distanceMeters(Double lat1, Double lon1, Double lat2, Double lon2) {
        Double dlat = Math.toRadians(lat2 - lat1);
        Double dlon = Math.toRadians(lon2 - lon1);

        //  Using the Haversine formula
        double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = (3958.75 * c); // miles
        dist = dist * 1609;
        return dist;
    }

    /**
     * Returns true while the active network is connected or still connecting. With no active
     * network, getActiveNetworkInfo returns null and this returns false. onCreate uses it only to
     * show a warning, not to stop the activity.
     */
    public boolean isInternetConnected(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo!=null && networkInfo.isConnectedOrConnecting();
    }

    @Override
    public void onError(Status status) {
        AppLog.logError(logTag, "onError: Status = " + status.toString());
        Toast.makeText(this, "Place selection failed: " + status.getStatusMessage(), Toast.LENGTH_SHORT).show();
    }
    /**
     * Geocodes the chosen place and loads the stored points for the listed SSIDs. It marks every
     * point within 3000 m of the first address; if none is that close it marks the address and
     * shows a snackbar. Until onMapReady has set googleMap, a search does nothing.
     */
    @Override
    public void onPlaceSelected(Place place) {
        if (googleMap == null) {
            return;
        }
        String searchedLocation = place.getAddress().toString();
        String[] columns = {"SSID", "BSSID", "LAT", "LONG"};
        List<Address> addresses = null;
        Address address = null;

        AppLog.logDebug(logTag, "Searched location : " + searchedLocation);

        if (searchedLocation != null || !searchedLocation.equals("")) {
            Geocoder geocoder = new Geocoder(this);
            try {
                // At most one result is asked for; on IOException addresses stays null, no
                // markers are added and the failure is shown.
                addresses = geocoder.getFromLocationName(searchedLocation, 1);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Place search failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }

            // Reads every row of the waniap table with no filter. SSID matching happens in Java
            // below, using exact, case-sensitive comparisons.
            Cursor c = database.query("waniap" ,columns, null,null,null,null,null);

            if(c.getCount()>0){
                // The list is cleared only when the table returns at least one row, so with an
                // empty table the points from the previous search are kept.
                if(c.moveToNext()){
                    accessPoints.clear();
                do {
                    // Only rows whose SSID equals one of the four listed names become AccessPoint
                    // entries. The remaining constructor fields are filled with empty strings and
                    // 0.
                    if (c.getString(c.getColumnIndex("SSID")).equals("ONEHOP FREE WIFI") || c.getString(c.getColumnIndex("SSID")).equals("JaldiFi-Hotspot") || c.getString(c.getColumnIndex("SSID")).equals("CDOT-PDO") ||  c.getString(c.getColumnIndex("SSID")).equals("0ne Free Wifi"))
                        accessPoints.add(
                                new AccessPoint(
                                        c.getString(c.getColumnIndex("SSID")),
                                        c.getString(c.getColumnIndex("BSSID")),
                                        "",
                                        c.getDouble(c.getColumnIndex("LAT")),
                                        c.getDouble(c.getColumnIndex("LONG")),
                                        0, "","")
                        );
                }while (c.moveToNext());
            }}
            c.close();
            // Only the first geocoder result is used. With no result, address stays null, so the
            // map is still cleared but no point is marked and no snackbar appears.
            if(addresses != null && addresses.size()!=0){
                AppLog.logDebug( logTag, "onPlaceSelected addresses: " + addresses.size());
                address = addresses.get(0);
            }

            googleMap.clear();   // removes the markers of the previous search
        boolean noneNear = true;
        // Every matching point within 3000 m gets a marker, and the camera moves to it at zoom 15.
        // When several points are near, the view ends on the last one in list order.
        for(int i=0; i< accessPoints.size();i++){

            LatLng ap = new LatLng(accessPoints.get(i).getLatitude(),accessPoints.get(i).getLongitude());
            if(address != null){
               Double distance = distanceMeters(accessPoints.get(i).getLatitude(),accessPoints.get(i).getLongitude(), address.getLatitude(),address.getLongitude());
                if(distance<3000){
                    AppLog.logDebug(logTag, "Distance :  " + distance);

                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(ap)
                            .title(accessPoints.get(i).getSsid())
                            .icon(BitmapDescriptorFactory.fromBitmap(markerIcon)));

                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ap, 15f));
                    noneNear = false;
                }
            }
        }
            // Falls back to marking the searched address itself when no stored point was near it.
            if(noneNear&&address!=null){
                marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(address.getLatitude(), address.getLongitude())));
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(address.getLatitude(),address.getLongitude()), 15f));
                // The action has an empty label and a click listener that does nothing.
                Snackbar snackbar = Snackbar.make(parentLayout, "No nearby PMWANI WiFi Network!", Snackbar.LENGTH_LONG).setAction("", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {}
                    });
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(getResources().getColor(R.color.apcolor));
                snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            }
        }}

        /**
         * Keeps the map for onPlaceSelected, which returns early until this has run, and centres
         * the camera on the fixed start at zoom 15. The temporary marker is removed right after
         * the camera moves, so the map opens without a marker.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {
            this.googleMap=googleMap;
            // Fixed starting position.
            LatLng start = new LatLng(12.9700, 77.5800);

            marker = this.googleMap.addMarker(new MarkerOptions()
                    .position(start));

            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 15f));
            marker.remove();
            }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        parentLayout = findViewById(R.id.parent_layout);

        // Up navigation is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

       // Without a network, only an indefinite snackbar is shown. Its okay action does nothing
       // beyond the snackbar's own dismissal, and setup continues.
       if(!isInternetConnected()){
           Snackbar snackbar = Snackbar.make(parentLayout, "No Internet! Mapactivity will not work.", Snackbar.LENGTH_INDEFINITE).setAction("okay", new View.OnClickListener() {
               @Override
               public void onClick(View view) {
               }
           });
           View snackbarView = snackbar.getView();
           snackbarView.setBackgroundColor(getResources().getColor(R.color.apcolor));
           snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimary));
           TextView textView = snackbarView.findViewById(R.id.snackbar_text);
           textView.setTextColor(getResources().getColor(R.color.snackbartext));
           snackbar.show();
       }

        dbHelper = new AccessPointDbHelper(getApplicationContext());
        // The readable database stays open for every search and is closed in onDestroy.
        database = dbHelper.getReadableDatabase();
        BitmapDrawable bitmapdraw=(BitmapDrawable)getResources().getDrawable(R.drawable.wifiicon);
        Bitmap b=bitmapdraw.getBitmap();
        // The icon is scaled once to 100 by 100 pixels without filtering and reused for every
        // access point marker.
        markerIcon = Bitmap.createScaledBitmap(b, 100, 100, false);


        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The map loads asynchronously. onMapReady sets googleMap later, and searches made before
        // then are ignored.
        mapFragment.getMapAsync(this);
        // The search bar is a framework fragment found through getFragmentManager, while the map
        // is a support fragment found through getSupportFragmentManager.
        PlaceAutocompleteFragment placeAutocompleteFragment = (PlaceAutocompleteFragment) getFragmentManager().findFragmentById(R.id.search_bar);
        placeAutocompleteFragment.setOnPlaceSelectedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        database.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button returns to the parent activity declared for this one; other items
        // go to the default handling.
        switch(item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

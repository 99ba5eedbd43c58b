/*
 * Shows one vehicle's recorded track on a Google map and lets the user inspect each recorded
 * point. onCreate reads the selected point (date, lat/lng), the plate number and a serialized list
 * of HistoryData from the launching Intent, then asks for the map asynchronously. When onMapReady
 * fires, load_historylist draws one marker per entry, with an icon chosen by BindImgState and
 * IconHeading, joins the points with a polyline and centers the camera on the selected point.
 * Tapping a marker, or matching the selected point, builds a MyinfoWindow, which starts a
 * ReverseGeocodingTask; the task later stores the address in that window and redraws it if the
 * marker's window is still open.
 */
package com.ts.track;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ts.track.utility.UserSessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Maps2Activity extends FragmentActivity implements OnMapReadyCallback{
	UserSessionManager session;
	GoogleMap map;
	MapFragment mapFragment;

	int _position = 0;
	String _activity;
	String _plate_no;
	String geoAddress = "";
	String _data_date;
	double _lat;
	double _lng;

	private static final CharSequence[] MAP_TYPE_ITEMS = { "Road Map", "Satellite", "Terrain", "Hybrid"};

	/**
	 * Links each drawn Marker back to its entry so the click listener can find what to show; it is
	 * rebuilt on every load_historylist call.
	 */
	HashMap<Marker, HistoryData> markers;	
	/**
	 * Holds the most recently built adapter; each tap or selected-point match replaces it.
	 */
	MyinfoWindow infoW;

	List<HistoryData> historyList;
	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map2);
		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		mapFragment.getMapAsync(this);
        
		Button bt_maptype = findViewById(R.id.bt_maptype);   
		bt_maptype.setOnClickListener(view -> {
			showMapTypeSelectorDialog();
		});    



		// The launching Intent must carry these extras; _lat, _lng and _data_date identify the
		// entry whose window opens on load and where the camera is centered.
		Bundle extras = getIntent().getExtras();
		_data_date = extras.getString("data_date");
		_position = extras.getInt("position");
		_plate_no = extras.getString("plate_no");
		_lat = extras.getDouble("lat");
		_lng = extras.getDouble("lng");

		Intent intent = getIntent();
		historyList = new ArrayList<HistoryData>();
		// The list order is the order in which the polyline joins the points.
		historyList = (List<HistoryData>) intent.getSerializableExtra("data");
        
    }



    @Override
	protected void onResume() {
		super.onResume();
		
	}



	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		map.getUiSettings().setCompassEnabled(true);
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setZoomGesturesEnabled(true);
		map.getUiSettings().setMapToolbarEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		
		load_historylist();
	}

	private void showMapTypeSelectorDialog() {
		// The button works once onMapReady has set the map.
		if (map == null) return;
		// Prepare the dialog by setting up a Builder.
		final String fDialogTitle = "Select Map Type";
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(fDialogTitle);

		// Find the current map type to pre-check the item representing the
		// current state.
		int checkItem = map.getMapType() - 1;

		// Add an OnClickListener to the dialog, so that the selection will be
		// handled.
		builder.setSingleChoiceItems(MAP_TYPE_ITEMS, checkItem,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Perform an action depending on which item was
						// selected.
						switch (item) {
						case 0:
							map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							break;
						case 1:
							map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							break;
						case 2:
							map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							break;
						case 3:
							map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							break;
						default:
							map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
						dialog.dismiss();
					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	protected void load_historylist() {

		// Clearing removes earlier markers and polylines so a redraw does not stack on old
		// overlays.
		map.clear();
		markers = new HashMap<Marker, HistoryData>();


		ArrayList<LatLng> points = new ArrayList<>();
		PolylineOptions polyLineOptions = new PolylineOptions();
		for (int i = 0; i < historyList.size(); i++) {

			String data_date = historyList.get(i).getData_date();
			int speed = historyList.get(i).getSpeed();
			String state = historyList.get(i).getState();
			int heading = historyList.get(i).getHeading();
			String gpsStatus = historyList.get(i).getGps_status();
			double lat = historyList.get(i).getLat();
			double lng = historyList.get(i).getLng();

			// Gives a drawable resource id for this point's status, speed and direction.
			int drawable = BindImgState(state, speed, heading, gpsStatus);

			LatLng latLng = new LatLng(lat, lng);
			Marker imarker = map.addMarker(new MarkerOptions().position(latLng).snippet("position: "+lat+","+lng)
					.icon(BitmapDescriptorFactory.fromResource(drawable)));

			markers.put(imarker, historyList.get(i));

			points.add(latLng);

			// Setting a custom info window adapter for the google map
			map.setOnMarkerClickListener(marker -> {
				HistoryData historyData = markers.get(marker);
				infoW = new MyinfoWindow(marker, historyData);	
				map.setInfoWindowAdapter(infoW);

				marker.showInfoWindow();			
				// Returning false keeps the map's default handling, which centers on the marker
				// and opens its window.
				return false;
			});
			
			// The coordinates are compared exactly and the date by content, so only an entry
			// identical to the passed-in point matches. If several match, the map shows a single
			// window at a time, so the last match's window is the one left open.
			if(lat == _lat && lng == _lng && data_date.contentEquals(_data_date)){
				HistoryData historyData = markers.get(imarker);
				infoW = new MyinfoWindow(imarker, historyData);	
				map.setInfoWindowAdapter(infoW);

				imarker.showInfoWindow();	
			}

		}

		//add to the map
		polyLineOptions.addAll(points);
		polyLineOptions.width(20);
		polyLineOptions.zIndex(5);
		polyLineOptions.color(Color.rgb(0, 0, 250));
		map.addPolyline(polyLineOptions);

		// moveCamera recenters on the selected point without changing the zoom.
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(_lat,_lng)));

	}

	/**
	 * A "V" GPS status gets the fixed gpsv icon. State "1" picks green when speed > 0 and yellow
	 * otherwise, plus a direction suffix; any other state gets red_park. For example, state "1",
	 * speed 40, heading 90 resolves "drawable/green_e". gpsStatus and state are dereferenced, so
	 * both must be non-null, and getIdentifier returns 0 when no drawable has that name.
	 */
	private int BindImgState(String state, int speed, int heading,String gpsStatus) {
		int drawable;
		if(gpsStatus.equals("V"))
		{
			drawable = R.drawable.gpsv; // GPS V /gps_N
		}
		else
		{
			if(state.equals("1"))
			{	
				String headingSuffix = IconHeading(heading);	
				if (speed > 0)
				{
					String photoName = "drawable/green_"+headingSuffix; 
					drawable = getResources().getIdentifier(photoName , null, getPackageName()); // GPRS g
				}
				else
				{

					String photoName = "drawable/yellow_"+headingSuffix; 
					drawable = getResources().getIdentifier(photoName , null, getPackageName()); // GPRS y
				}		

			}
			else
			{
				String photoName = "drawable/red_park"; 
				drawable = getResources().getIdentifier(photoName , null, getPackageName()); // GPRS re
			}
		}

		return drawable;
	}

	/**
	 * Splits the compass into eight 45-degree sectors centered on the main directions. Because
	 * heading is an int, it never lands on a half-degree bound. For example, 100 gives "e", while
	 * 10 and 350 both give "n", as do values below 23, above 337, or negative.
	 */
	private String IconHeading (int heading){		 

		String suffix = "";
		if(heading >= 22.5 && heading <= 67.5){
			suffix = "en";
		}
		else if(heading >= 67.5 && heading <= 112.5){
			suffix = "e";
		}
		else if(heading >= 112.5 && heading <= 157.5){
			suffix = "es";
		}
		else if(heading >= 157.5 && heading <= 202.5){
			suffix = "s";
		}
		else if(heading >= 202.5 && heading <= 247.5){
			suffix = "ws";
		}
		else if(heading >= 247.5 && heading <= 292.5){
			suffix = "w";
		}
		else if(heading >= 292.5 && heading <= 337.5){
			suffix = "wn";
		}
		else {
			suffix = "n";
		}


		return suffix;
	}

	/**
	 * Adapter for one history entry; its view is inflated once and its address is filled in later
	 * by the geocoding task.
	 */
	class MyinfoWindow implements GoogleMap.InfoWindowAdapter {	

		String mAddress = "";
		public void setmAddress(String mAddress) {
			this.mAddress = mAddress;
		}

		Marker _marker;	
		HistoryData historyData;	
		View _infoWindow;

		public MyinfoWindow(Marker _marker, HistoryData historyData) {
			this.historyData = historyData;
			this._marker = _marker;
			
			_infoWindow =  getLayoutInflater().inflate(R.layout.history_infowindow, null);	

			try {
				// The lookup starts as soon as the window is built, so mAddress stays empty until
				// the task finishes.
				ReverseGeocodingTask	task = new ReverseGeocodingTask(getApplicationContext(),this, _marker);
				task.execute(_marker.getPosition());
			} catch (Exception e) {
				Log.d("Geocoding Exception", e.getMessage());
			}
		}

		@Override
		public View getInfoWindow(Marker marker) {			
			return null;
		}

		@Override
		public View getInfoContents(Marker marker) {


			// The fields are refilled on every call, so showing the window again after setmAddress
			// picks up the new address.
			TextView info_tv_plate_no = _infoWindow.findViewById(R.id.tv_plate_no);
			TextView info_tv_time = _infoWindow.findViewById(R.id.tv_time);
			TextView info_tv_latlng = _infoWindow.findViewById(R.id.tv_latlng);
			TextView info_tv_speed = _infoWindow.findViewById(R.id.tv_speed);
			TextView info_tv_address = _infoWindow.findViewById(R.id.tv_address);
			TextView info_tv_license = _infoWindow.findViewById(R.id.tv_license);

			info_tv_plate_no.setText(": " + _plate_no);
			info_tv_time.setText(": " + historyData.getData_date());
			info_tv_latlng.setText(":"+historyData.getLat()+","+historyData.getLng());
			info_tv_speed.setText(": " + historyData.getSpeed());	

			// When the license is null, its row keeps whatever text the layout holds.
			if (historyData.getLicense() != null)
				info_tv_license.setText(": " + historyData.getLicense());	

			info_tv_address.setText(mAddress);

			return _infoWindow;
		}

	}

	// An AsyncTask class for accessing the GeoCoding Web Service
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
		Context mContext;
		MyinfoWindow mMyinfoWindow;
		Marker mMarker;

		public ReverseGeocodingTask(Context context, MyinfoWindow mMyinfoWindow, Marker mMarker) {
			mContext = context;
			this.mMyinfoWindow = mMyinfoWindow;
			this.mMarker = mMarker;
		}

		@Override
		protected String doInBackground(LatLng... params) {
			// getFromLocation blocks on a lookup, which is why it runs in doInBackground; only the
			// first of at most one result is used.
			Geocoder geocoder = new Geocoder(mContext);
			double latitude = params[0].latitude;
			double longitude = params[0].longitude;

			List<Address> addresses = null;
			String addressText ="";

			try {
				// An IOException leaves addresses null, so the task returns an empty string.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Each non-null part is appended after a space, so non-empty text starts with a space;
			// for example, feature "12" and admin area "Riga" give " 12 Riga".
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);

				if(address.getFeatureName() != null)
					addressText += " " + address.getFeatureName();

				if(address.getAddressLine(0) != null)
					addressText += " " + address.getAddressLine(0);

				if(address.getAddressLine(1) != null)
					addressText += " " + address.getAddressLine(1);									
				
				if(address.getSubLocality()!= null)
					addressText += " " + address.getSubLocality();	
				
				if(address.getAdminArea()!= null)
					addressText += " " + address.getAdminArea();
				
			}
	

			return addressText;
		}

		@Override
		protected void onPostExecute(String addressText) {
			Log.d("onPostExecute", addressText);

			mMyinfoWindow.setmAddress(addressText);
			// A marker tapped since then keeps its own window.
			if (!mMarker.isInfoWindowShown()) return;
			
			// Another tap may have installed a different adapter, so this one is reinstalled;
			// showInfoWindow then redraws through getInfoContents with the address.
			map.setInfoWindowAdapter(mMyinfoWindow);
					
			
			 mMarker.showInfoWindow();
			
		}
	}//ReverseGeocodingTask

}

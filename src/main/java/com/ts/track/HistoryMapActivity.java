/*
 * Shows a vehicle's recorded track on a Google map. Each point passed in the launching intent
 * becomes a state icon, the points are joined by a blue polyline, and the point the user picked
 * opens with its detail window. Setup waits for onMapReady, which wires the zoom buttons, asks for
 * location permission and then draws the track, so load_historylist relies on both mMap and
 * historyList being set. Tapping a marker builds a MyinfoWindow that fills the detail layout and
 * starts a ReverseGeocodingTask; when the address arrives, the task stores it in that window and
 * redraws only if the window is still open.
 */
package com.ts.track;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.ts.track.utility.UserSessionManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryMapActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Maps each drawn marker back to its history record so a tap can show that record; it is
	 * rebuilt on every load_historylist call.
	 */
	HashMap<Marker, HistoryData> markers;
	List<HistoryData> historyList;
	UserSessionManager session;
	GoogleMap mMap;
	int _position = 0;
	/**
	 * Position and timestamp of the record chosen before this screen opened; load_historylist
	 * matches points against them and centres the camera on _lat/_lng.
	 */
	double _lat, _lng;
	String _plate_no , _data_date ;
	MapFragment mapFragment;
	String geoAddress = "";
	MyinfoWindow infoW ;

	// แผนที่
	private static final CharSequence[] MAP_TYPE_ITEMS =
			{"Road Map", "Satellite", "Terrain", "Hybrid"};

	private ImageButton btnZoomIn, btnZoomOut, btnMyLocation;
	private FusedLocationProviderClient fused;
	private static final int REQ_LOCATION = 1001;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map2);

		mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
		// The map arrives later in onMapReady, so anything that touches mMap, including the track
		// drawing, waits until then.
		mapFragment.getMapAsync(this);  // ใช้แบบนี้

		Button mapbtn = findViewById(R.id.bt_maptype);

		mapbtn.setOnClickListener(v -> showMapTypeSelectorDialog());

		//// แผนที่
		btnZoomIn = findViewById(R.id.btnZoomIn);
		btnZoomOut = findViewById(R.id.btnZoomOut);
		btnMyLocation = findViewById(R.id.btnMyLocation);
		fused = LocationServices.getFusedLocationProviderClient(this);

		btnMyLocation.setOnClickListener(v -> goToMyLocation());

		// The caller must supply these extras; getExtras returns null when no extras were sent,
		// and the next line would then throw.
		Bundle extras = this.getIntent().getExtras();
		_data_date = extras.getString("data_date");

		_position = extras.getInt("position");
		_plate_no = extras.getString("plate_no");
		_lat = extras.getDouble("lat");
		_lng = extras.getDouble("lng");

		Intent intent = this.getIntent();
		historyList = new ArrayList<HistoryData>();
		// The list order is the drive order, because the polyline joins points in the order they
		// appear here.
		historyList = (List<HistoryData>) intent.getSerializableExtra("data");


	}

	// ===== ตรวจ/ขอ Permission =====
	private boolean hasLocationPermission() {
		// Either fine or coarse permission is enough to treat location as available.
		return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;
	}

	private void requestLocationPermission() {
		// Only fine location is requested, under REQ_LOCATION, so onRequestPermissionsResult reads
		// grantResults[0] as the answer for it.
		ActivityCompat.requestPermissions(this,
				new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },
				REQ_LOCATION);
	}

	// เปิด “ชั้น My Location” (จุดฟ้า) เฉพาะเมื่อมี permission
	@SuppressWarnings("MissingPermission")
	private void enableMyLocationLayer() {
		// Both the map and the permission are needed; the permission result callback calls this
		// again once the user grants.
		if (mMap == null) {
			return;
		}
		if (!hasLocationPermission()) {
			return;
		}
		checkPermission();

		mMap.setMyLocationEnabled(true);
	}

	// ===== ปุ่มที่ 3: ไปยังตำแหน่งปัจจุบัน =====
	@SuppressWarnings("MissingPermission")
	private void goToMyLocation() {
		if (!hasLocationPermission()) {
			requestLocationPermission();
			return;
		}
		checkPermission();
		// The cached last fix is used first because it returns at once; a null fix or a failure
		// falls back to asking for a fresh one.
		fused.getLastLocation()
				.addOnSuccessListener(loc -> {
					if (loc != null) {
						animateTo(loc);
					} else {
						// fallback: ขอพิกัด “สด” โหมดประหยัดแบต
						getCurrentLocationOnce();
					}
				})
				.addOnFailureListener(e -> getCurrentLocationOnce());
	}
	@SuppressWarnings("MissingPermission")
	private void getCurrentLocationOnce() {
		if (!hasLocationPermission()) return;
		checkPermission();
		CancellationTokenSource cts = new CancellationTokenSource();
		// Balanced power asks for an approximate fresh fix once, and each outcome ends in either a
		// camera move or a toast.
		fused.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cts.getToken())
				.addOnSuccessListener(loc -> {
					if (loc != null) animateTo(loc);
					else Toast.makeText(this, "เปิด Location แล้วลองอีกครั้ง", Toast.LENGTH_SHORT).show();
				})
				.addOnFailureListener(e -> Toast.makeText(this, "ดึงตำแหน่งไม่สำเร็จ", Toast.LENGTH_SHORT).show());
	}

	private void animateTo(Location loc) {
		LatLng ll = new LatLng(loc.getLatitude(), loc.getLongitude());
		// Zoom 16 is street level, which replaces the current zoom rather than keeping it.
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 16f));
	}

	// ===== รับผลว่า user อนุญาต/ปฏิเสธ =====
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only REQ_LOCATION results are handled; requests made by checkPermission use code 10 and
		// skip this branch.
		if (requestCode == REQ_LOCATION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				enableMyLocationLayer();
				goToMyLocation();
			} else {
				Toast.makeText(this, "ต้องอนุญาต Location จึงจะใช้ฟีเจอร์นี้ได้", Toast.LENGTH_SHORT).show();
			}
		}
	}



	@Override
	protected void onResume(){

		super.onResume();

	}

	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermission(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// Asks for both permissions if either one is missing, so a user who granted only
			// coarse location is asked again.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 10);
				return;
			}
		}

	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		checkPermission();
		// The built-in my-location button is hidden because btnMyLocation does the same job
		// through goToMyLocation.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
	// ***   ฟังก์ชันแผนที่
		btnZoomIn.setOnClickListener(v -> mMap.animateCamera(CameraUpdateFactory.zoomIn()));
		btnZoomOut.setOnClickListener(v -> mMap.animateCamera(CameraUpdateFactory.zoomOut()));
		// Re-evaluated after every camera move so the zoom buttons reflect limits reached by
		// pinching as well as by the buttons.
		mMap.setOnCameraIdleListener(this::updateZoomButtonsState);
		updateZoomButtonsState();

		// เปิดและขอสิทธิ์ My Location เมื่อพร้อม
		if (hasLocationPermission()) {
			enableMyLocationLayer();
		} else {
			requestLocationPermission();
		}

		//// แผนที่
		load_historylist();

	}

	// ===== สถานะเปิด/ปิดปุ่ม +/- ตาม min/max zoom =====
	private void updateZoomButtonsState() {
		if (mMap == null) return;
		float z = mMap.getCameraPosition().zoom;
		// For example, at maximum zoom the plus button is disabled, and at minimum zoom the minus
		// button is disabled.
		btnZoomIn.setEnabled(z < mMap.getMaxZoomLevel());
		btnZoomOut.setEnabled(z > mMap.getMinZoomLevel());
	}

	private void showMapTypeSelectorDialog() {
		// The button works once onMapReady has set the map.
		if (mMap == null) return;
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);

		dlg.setTitle("Select Map Type");  // กำหนดข้อความ Title

		// Map type constants start at 1 for normal, so subtracting 1 gives the list index;
		// MAP_TYPE_NONE gives -1, which checks no item.
		int currChoice = mMap.getMapType() - 1;  // อ่านค่า mapType ปัจจุบัน

		dlg.setSingleChoiceItems(MAP_TYPE_ITEMS, currChoice,
				new DialogInterface.OnClickListener() {
					// กำหนด Listener เพื่อรับเหตุการณ์เมื่อมีการเลือกข้อ ของ Dialog
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {   // ตรวจสอบค่า item ที่ได้รับการเลือก
							case 0:
								mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);  // กำหนดค่า mapType ของ GoogleMap
								break;
							case 1:
								mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);  // กำหนดค่า mapType ของ GoogleMap
								break;
							case 2:
								mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);  // กำหนดค่า mapType ของ GoogleMap
								break;
							case 3:
								mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);  // กำหนดค่า mapType ของ GoogleMap
								break;
							default:
								mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);  // กำหนดค่า mapType ของ GoogleMap
								break;
						}
						dialog.dismiss();  // ปิด Dialog เมื่อมีการเลือก
					}
				}
		);

		AlertDialog mapTypeDialog = dlg.create();  // สร้าง Dialog
		mapTypeDialog.setCanceledOnTouchOutside(true);  // ยกเลิก Dialog เมื่อแตะนอกกรอบ
		mapTypeDialog.show(); // แสดง Dialog
	}

	protected void load_historylist() {

		// Clearing first removes earlier markers and polylines, so repeated calls do not stack
		// tracks.
		mMap.clear();
		markers = new HashMap<Marker, HistoryData>();
		ArrayList<LatLng> points = new ArrayList<>();
		PolylineOptions polyLineOptions = new PolylineOptions();

		for (int i = 0; i < historyList.size(); i++) {
			String data_date = historyList.get(i).getData_date();
			int speed = historyList.get(i).getSpeed();
			String status = historyList.get(i).getState();
			int heading = historyList.get(i).getHeading();
			String gpsstatus = historyList.get(i).getGps_status();
			double lat = historyList.get(i).getLat();
			double lng = historyList.get(i).getLng();

			// A result of 0 means no matching drawable was found.
			int iconResId = BindImgState(status, speed, heading, gpsstatus);

			LatLng currentPosition = new LatLng(lat, lng);

			Marker marker = mMap.addMarker(new MarkerOptions().position(currentPosition).snippet("position: "+ lat + ","+ lng).icon(
					BitmapDescriptorFactory.fromResource(iconResId)));

			markers.put(marker, historyList.get(i));

			points.add(currentPosition);

			// The listener is replaced on every iteration with the same behaviour, so only one is
			// active after the loop.
			mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {

					HistoryData obj = markers.get(marker);

					// A new window is built on each tap, which also starts a fresh
					// reverse-geocoding request for that marker.
					infoW = new MyinfoWindow(marker, obj);
					mMap.setInfoWindowAdapter(infoW);
					marker.showInfoWindow(); // แสดงหน้าต่าง ter พิเศษ

					// Returning false keeps the map's default tap handling, which centres the
					// marker and opens its window.
					return false;
				}

			});

			// Exact equality on coordinates and timestamp finds the point the user chose; if
			// several points match, the last one drawn keeps the open window.
			if(lat == _lat && lng == _lng && data_date.contentEquals(_data_date) ){
				HistoryData obj = markers.get(marker);
				infoW = new MyinfoWindow(marker, obj);
				mMap.setInfoWindowAdapter(infoW);
				marker.showInfoWindow();
			}

		}

		polyLineOptions.addAll(points);
		polyLineOptions.width(20);
		polyLineOptions.zIndex(5);
		// A z-index of 5 draws this line above overlays with a lower z-index.
		polyLineOptions.color(Color.rgb(0, 0,250));
		mMap.addPolyline(polyLineOptions);


		// newLatLng moves the camera without changing zoom, so the starting zoom stays whatever
		// the map already had.
		mMap.moveCamera(CameraUpdateFactory.newLatLng(new
				LatLng(_lat,_lng)));
	}

	/**
	 * Both state and gpsstatus are compared with equals, so neither may be null. For example,
	 * gpsstatus "A", state "1", speed 40 and heading 90 look up drawable/green_e, while speed 0
	 * gives yellow_e.
	 */
	private int BindImgState(String state, int speed, int heading, String gpsstatus) {
		int iconResId = 0;

		if (gpsstatus.equals("V")) {
			iconResId = R.drawable.gpsv;
		} else {
			if (state.equals("1")) {

				String headingSuffix = IconHeading(heading);
				if (speed > 0) {
					String drawableName = "drawable/green_" + headingSuffix;
					iconResId = getResources().getIdentifier(drawableName, null, getPackageName());
				} else {
					String drawableName = "drawable/yellow_" + headingSuffix;
					iconResId = getResources().getIdentifier(drawableName, null, getPackageName());
				}
			} else {
				// ดับเครื่อง
				String drawableName = "drawable/red_park";
				// Any state other than "1" gets the parked icon whatever the speed or heading.
				iconResId = getResources().getIdentifier(drawableName, null, getPackageName());
			}
		}

		return iconResId;
	}

	/**
	 * Splits the compass into 45-degree sectors centred on the eight directions. Because heading
	 * is an int, the decimal bounds never fall between two values: 22 gives "n" and 23 gives "en",
	 * and 300 gives "wn". Values outside 0 to 360 keep the default "n".
	 */
	private String IconHeading(int heading) {
		String suffix = "n";
		if (heading >= 22.6 && heading <=67.5 ) {
			suffix = "en";
		}else if (heading >=67.6 && heading <=112.5 ) {
			suffix = "e";
		}else if (heading >=112.6 && heading <=157.5 ){
			suffix = "es";
		}else if (heading >=157.6 && heading <=202.5 ){
			suffix = "s";
		}else if (heading >=202.6 && heading <=247.5 ){
			suffix = "ws";
		}else if (heading >=247.6 && heading <=292.5 ) {
			suffix = "w";
		}else if (heading >=292.6 && heading <=337.5 ) {
			suffix = "wn";
		}else if ((heading >=337.6 && heading <=360 ) || ((heading <=22.4 && heading >=0) ) ) {
			suffix = "n";
		}

	
		return suffix;
	}

	@SuppressLint("SetTextI18n")
	class MyinfoWindow implements GoogleMap.InfoWindowAdapter{

		String mAddress="";
		Marker _marker;
		View _infoWindow;
		HistoryData historyData ;

		public MyinfoWindow(Marker marker, HistoryData historyData){
			this.historyData = historyData;
			this._marker = marker;
			// The layout is inflated once and refilled in getInfoContents, so text set later by
			// the address task shows on the next redraw.
			_infoWindow = getLayoutInflater().inflate(R.layout.history_infowindow, null);

			//***    Get Address from geo coding
			try {
				// The address starts empty and appears only after the background lookup calls
				// setmAddress and the window is redrawn.
				ReverseGeocodingTask geocodingTask = new ReverseGeocodingTask(getApplicationContext(), this, _marker);
				geocodingTask.execute(_marker.getPosition());
			} catch (Exception e) {
				Log.d("Geocoding Exception", e.getMessage());
			}
			//***    Get Address from geo coding. End
		}

		public void setmAddress(String mAddress){
			this.mAddress = mAddress;
		}

		@Override
		public View getInfoContents(Marker marker) {

			TextView tv_plate_no = _infoWindow.findViewById(R.id.tv_plate_no);
			TextView tv_time = _infoWindow.findViewById(R.id.tv_time);
			TextView tv_latlng = _infoWindow.findViewById(R.id.tv_latlng);
			TextView tv_speed = _infoWindow.findViewById(R.id.tv_speed);
			TextView tv_address = _infoWindow.findViewById(R.id.tv_address);
			TextView tv_license = _infoWindow.findViewById(R.id.tv_license);

			tv_plate_no.setText(": "+_plate_no);
			tv_time.setText(": "+historyData.getData_date());
			tv_latlng.setText(":"+historyData.getLat() +","+historyData.getLng());
			tv_speed.setText(": "+historyData.getSpeed());
			// Without a licence the field keeps whatever text the layout defines.
			if(historyData.getLicense()!=null){
				tv_license.setText(": "+historyData.getLicense());
			}

			tv_address.setText(mAddress);
			return _infoWindow;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the map's default window frame, with getInfoContents supplying
			// only the inside.
			return null;
		}
	}

	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
		Context mContext;
		MyinfoWindow mMyinfoWindow;
		Marker mMarker ;

		public ReverseGeocodingTask(Context context, MyinfoWindow myinfoWindow, Marker marker){
			super();
			mContext = context;
			mMyinfoWindow = myinfoWindow;
			mMarker = marker;
		}

		@Override
		protected String doInBackground(LatLng... params) {
			Geocoder geocoder = new Geocoder(mContext);
			double latitude = params[0].latitude;
			double longitude = params[0].longitude;

			List<Address> addresses = null;
			String addressText = "";

			try {
				// Asks for at most one result; the Geocoder call blocks, which is why it runs off
				// the main thread here.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
				if(addresses != null && addresses.size() > 0 ){
					Address address = addresses.get(0);
					if(address.getFeatureName()!=null){
						// Each part found is prefixed with a space, so the text starts with a
						// space; on IOException the parts collected so far, or an empty string,
						// are returned.
						addressText = " "+address.getFeatureName();
					}
					if(address.getAddressLine(0)!=null){
						addressText += " "+address.getAddressLine(0);
					}
					if(address.getAddressLine(1)!=null){
						addressText += " "+address.getAddressLine(1);
					}
					if(address.getSubLocality()!=null){
						addressText += " "+address.getSubLocality();
					}
					if(address.getAdminArea()!=null){
						addressText += " "+address.getAdminArea();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return addressText;
		}

		@SuppressLint("LongLogTag")
		@Override
		protected void onPostExecute(String addressText) {
			Log.d("onPostExecute",addressText);
			mMyinfoWindow.setmAddress(addressText);
			// A marker tapped since then keeps its own window.
			if (!mMarker.isInfoWindowShown()) return;
			// Re-installing this adapter before showInfoWindow makes the map rebuild the contents
			// with the new address.
			mMap.setInfoWindowAdapter(mMyinfoWindow);
			mMarker.showInfoWindow();
		}
	}

}

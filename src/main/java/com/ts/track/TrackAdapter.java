/*
 * Binds a list of TrackData records to ListView rows, one vehicle per row. Each row shows the
 * plate, a status icon, the formatted time, speed, fuel, temperature, input lights and address,
 * plus optional driver-license rows and the distance from the device location held in
 * MainActivity.myLocation. getView fills each row through a ViewHolder cached in the row's tag,
 * picks the status drawable by name through BindImgState and IconHeading, and wires list taps and
 * a popup menu to OpenMap or openEngineCut. The record list is the one given to the ArrayAdapter
 * superclass, so the AppFilter from getFilter changes what is shown by refilling that list with
 * plate-number matches. The map screen gets the extra JSON only if setmJsondata was called before
 * the tap.
 */
package com.ts.track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ts.track.utility.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

public class TrackAdapter extends ArrayAdapter<TrackData> {
    private Context mContext;
    private View mRootView;
    private int layoutResource;
    private int countViewId;
    private int mGroupId;
    /**
     * The same list handed to the superclass constructor, so the superclass clear and add calls
     * made while publishing a filter result change what getCount, getItem and getView read here.
     */
    private ArrayList<TrackData> tracks;
    /**
     * Reassigned on every getView call, so it is only meaningful while that call is binding a row.
     */
    private ViewHolder holder;
    private double mLat;
    private double mLng;
    UserSessionManager mySession;

    /**
     * Forwarded to the map screen as a string; while it is null, OpenMap sends no "jsonStr" extra.
     */
    private JSONObject mJsondata;

    public void setmJsondata(JSONObject newData) {
        mJsondata = newData;
    }

    /**
     * pContext is cast to Activity in getView and to AppCompatActivity in openEngineCut, so it
     * must be such an activity. rootView is searched for the lv_tracking list to attach the
     * row-tap listener.
     */
    public TrackAdapter(Context pContext, View rootView, int layoutResource, ArrayList<TrackData> objects, double lat, double lng, int groupId) {
        super(pContext, layoutResource, objects);
        this.layoutResource = layoutResource;
        this.countViewId = objects.size();
        this.mContext = pContext;
        this.mRootView = rootView;
        this.mLat = lat;
        this.mLng = lng;
        this.mGroupId = groupId;
        // Read while binding each row to decide whether the engine-cut popup trigger is offered.
        mySession = new UserSessionManager(this.mContext);
        tracks = objects;
    }

    public void setmLat(double d) {
        this.mLat = d;
    }

    public void setmLng(double d) {
        this.mLng = d;
    }

    /**
     * Reads the shared list directly, so the count follows the last published filter result.
     */
    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public TrackData getItem(int i) {
        return tracks.get(i);
    }

    /**
     * Reuses convertView when the ListView supplies one, taking its holder from the tag; otherwise
     * it inflates layoutResource and looks up each child once. It then binds every field of the
     * record at position, setting both the shown and hidden state of optional rows so a recycled
     * view never keeps another vehicle's layout.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View v = null;
        holder = new ViewHolder();
        if (convertView == null) {
            LayoutInflater mInflater = ((Activity) mContext).getLayoutInflater();
            v = mInflater.inflate(layoutResource, parent, false);
            holder.tvCount = parent.findViewById(countViewId);
            holder.tvNo = v.findViewById(R.id.tv_no);
            holder.tvPlateNo = v.findViewById(R.id.tv_plate_no);
            holder.imgBattery = v.findViewById(R.id.img_battery);
            holder.imgState = v.findViewById(R.id.img_state);
            holder.tvDate = v.findViewById(R.id.tv_data_date);
            holder.tvSpeed = v.findViewById(R.id.tv_speed);
            holder.tvFuel = v.findViewById(R.id.tv_fuel);
            holder.tvTemp = v.findViewById(R.id.tv_temp);
            holder.imgIn1 = v.findViewById(R.id.img_in1);
            holder.imgIn2 = v.findViewById(R.id.img_in2);
            holder.tvAddress = v.findViewById(R.id.tv_address);
            holder.tv_license_no = v.findViewById(R.id.tv_license_no);
            holder.img_driver_id_status = v.findViewById(R.id.img_driver_id_status);
            holder.layout_license_no = v.findViewById(R.id.row_license_no);
            holder.lbl_license_no = v.findViewById(R.id.lbl_license);

            holder.row_vehicle_location = v.findViewById(R.id.row_vehicle_location);
            holder.tv_vehicle_location = v.findViewById(R.id.tv_vehicle_location);
            holder.row_my_location = v.findViewById(R.id.row_my_location);
            holder.lbl_my_location = v.findViewById(R.id.lbl_my_location);
            holder.tv_my_location = v.findViewById(R.id.tv_my_location);
            holder.row_cal_dist = v.findViewById(R.id.row_cal_dist);
            holder.tv_cal_dist = v.findViewById(R.id.tv_cal_dist);

            holder.layout_license_name = v.findViewById(R.id.row_license_name);
            holder.lbl_license_name = v.findViewById(R.id.lbl_license_name);
            holder.tv_license_name = v.findViewById(R.id.tv_license_name);

            holder.lbl_vehicle_location = v.findViewById(R.id.lbl_vehicle_location);
            holder.lbl_cal_dist = v.findViewById(R.id.lbl_cal_dist);
            holder.lbl_cal_dist_unit = v.findViewById(R.id.lbl_cal_dist_unit);

            holder.tv_popup_menu = v.findViewById(R.id.tv_popup_menu);

            // Storing the holder in the tag is what lets the recycled branch below skip all the
            // findViewById lookups.
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        if (tracks.size() > 0) {
            String imei = tracks.get(position).getImei();
            String icon_path = tracks.get(position).getIconPath();
            String power_status = tracks.get(position).getPower_status();
            String state = tracks.get(position).getState();
            int speed = tracks.get(position).getSpeed();
            int heading = tracks.get(position).getHeading();
            int diff_min = tracks.get(position).getDiff_minute();
            String gps_status = tracks.get(position).getGps_status();
            String in1 = tracks.get(position).getIn1();
            String in2 = tracks.get(position).getIn2();

            String lat = tracks.get(position).getLat();
            String lng = tracks.get(position).getLng();

            // An input value of exactly "1" shows the green circle; any other value shows red.
            int resid_color_in1 = in1.equals("1") ? R.drawable.circle_green : R.drawable.circle_red;
            int resid_color_in2 = in2.equals("1") ? R.drawable.circle_green : R.drawable.circle_red;

            // Resource id 0 clears the image, so the battery icon appears only when power_status
            // is "0".
            int resid_power_status = power_status.equals("0") ? R.drawable.battery : 0;

            this.holder.tvNo.setText(String.valueOf(tracks.get(position).getNo()));
            this.holder.tvPlateNo.setText(tracks.get(position).getPlate_no());
            this.holder.imgBattery.setImageResource(resid_power_status);
            holder.imgState.setImageResource(BindImgState(icon_path, state, speed, heading, gps_status, diff_min));

            String data_date = tracks.get(position).getData_date();
            // data_date is split on a space, "-" and ":", so it must read
            // day-month-two-digit-year, a space, then hours:minutes:seconds; a value of ten
            // characters or fewer leaves the date blank.
            if (data_date.length() > 10) {
                String[] split_data_date = data_date.split(" ");
                String text_date = split_data_date[0];
                String text_time = split_data_date[1];
                String[] split_date = text_date.split("-");
                String[] split_time = text_time.split(":");

                // A two-digit year xx gets a "20" prefix and becomes 20xx. The month is reduced by
                // one because Calendar months start at zero, so a month field of 03 becomes 2,
                // which formats as "Mar".
                int pYear = Integer.parseInt(String.format("20%s", split_date[2]));
                int pMonth = Integer.parseInt(split_date[1]) - 1;
                int pDay = Integer.parseInt(split_date[0]);
                int pHour = Integer.parseInt(split_time[0]);
                int pMinute = Integer.parseInt(split_time[1]);
                int pSecond = Integer.parseInt(split_time[2]);

                Calendar calendar = new GregorianCalendar(pYear, pMonth, pDay, pHour, pMinute, pSecond);
                // Shows the day, the abbreviated month name, the four-digit year and the 24-hour
                // time.
                SimpleDateFormat formatDate = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                holder.tvDate.setText(formatDate.format(calendar.getTime()));
            } else {
                this.holder.tvDate.setText("");
            }
            this.holder.tvSpeed.setText(String.valueOf(speed));
            this.holder.tvFuel.setText(tracks.get(position).getFuel_left());
            this.holder.tvTemp.setText(tracks.get(position).getTemp());
            this.holder.imgIn1.setImageResource(resid_color_in1);
            this.holder.imgIn2.setImageResource(resid_color_in2);

            String strAddress = tracks.get(position).getAddress();
            // The literal text "null" is treated as no address and shown as an empty field.
            if (!strAddress.equals("null")) {
                holder.tvAddress.setText(tracks.get(position).getAddress());
            } else {
                holder.tvAddress.setText("");
            }

            String dlt_synch = tracks.get(position).getDlt_synch();
            String license = tracks.get(position).getLicense();

            // The driver-card icon appears only when dlt_synch and state are both "1". A license
            // longer than 10 characters picks the "on" card and a shorter one the "off" card.
            // INVISIBLE keeps the icon's space, so the row does not shift.
            if (dlt_synch.equals("1") && state.equals("1")) {
                if (license.length() > 10)
                    holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_on);
                else
                    holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_off);
                holder.img_driver_id_status.setVisibility(View.VISIBLE);
            } else {
                holder.img_driver_id_status.setVisibility(View.INVISIBLE);
            }

            // INVISIBLE alone would keep the rows' space, so their layout heights are set to 0 to
            // collapse them or to 60 pixels to show them. The params objects are changed in place.
            ViewGroup.LayoutParams licenseNoParams = holder.layout_license_no.getLayoutParams();
            ViewGroup.LayoutParams licenseNameParams = holder.layout_license_name.getLayoutParams();


            if (tracks.get(position).getLicense().equals("")) {
                licenseNoParams.height = 0;
                licenseNameParams.height = 0;
                holder.layout_license_no.setVisibility(View.INVISIBLE);
                holder.layout_license_name.setVisibility(View.INVISIBLE);
            } else {
                licenseNoParams.height = 60;
                licenseNameParams.height = 60;
                holder.layout_license_no.setVisibility(View.VISIBLE);
                holder.layout_license_name.setVisibility(View.VISIBLE);
                holder.tv_license_no.setText(tracks.get(position).getLicense());
                holder.tv_license_name.setText(tracks.get(position).getTrack1());
            }


            // Both coordinates must be non-empty and not the text "null" before parseDouble runs,
            // since it throws on such text.
            if (!tracks.get(position).getLat().equals("null") && !tracks.get(position).getLng().equals("null")
                    && !tracks.get(position).getLat().isEmpty() && !tracks.get(position).getLng().isEmpty()) {
                Location loc = new Location("gps");
                loc.setLatitude(Double.parseDouble(tracks.get(position).getLat()));
                loc.setLongitude(Double.parseDouble(tracks.get(position).getLng()));

                holder.tv_vehicle_location.setText(String.format("%s, %s", loc.getLatitude(), loc.getLongitude()));

                ViewGroup.LayoutParams myLocationParams = holder.row_my_location.getLayoutParams();
                ViewGroup.LayoutParams calDistParams = holder.row_cal_dist.getLayoutParams();

                // MainActivity.myLocation is a static read at bind time, so a row bound before the
                // device location is known keeps its location rows hidden until it is bound again.
                if (MainActivity.myLocation != null) {
                    holder.tv_my_location.setText(String.format("%s, %s", MainActivity.myLocation.getLatitude(), MainActivity.myLocation.getLongitude()));
                    // distanceTo returns metres; dividing by 1000 and formatting to three decimals
                    // turns 1534.2 m into "1.534", shown next to the unit label.
                    float distance = MainActivity.myLocation.distanceTo(loc);
                    float distance_km = distance / 1000;
                    holder.tv_cal_dist.setText(String.format("%.3f", distance_km));

                    myLocationParams.height = 60;
                    calDistParams.height = 60;

                    holder.row_vehicle_location.setVisibility(View.VISIBLE);
                    holder.lbl_vehicle_location.setVisibility(View.VISIBLE);
                    holder.tv_vehicle_location.setVisibility(View.VISIBLE);
                    holder.row_my_location.setVisibility(View.VISIBLE);
                    holder.lbl_my_location.setVisibility(View.VISIBLE);
                    holder.tv_my_location.setVisibility(View.VISIBLE);
                    holder.row_cal_dist.setVisibility(View.VISIBLE);
                    holder.lbl_cal_dist.setVisibility(View.VISIBLE);
                    holder.tv_cal_dist.setVisibility(View.VISIBLE);
                    holder.lbl_cal_dist_unit.setVisibility(View.VISIBLE);
                } else {
                    myLocationParams.height = 0;
                    calDistParams.height = 0;

                    holder.row_vehicle_location.setVisibility(View.INVISIBLE);
                    holder.lbl_vehicle_location.setVisibility(View.INVISIBLE);
                    holder.tv_vehicle_location.setVisibility(View.INVISIBLE);
                    holder.row_my_location.setVisibility(View.INVISIBLE);
                    holder.lbl_my_location.setVisibility(View.INVISIBLE);
                    holder.tv_my_location.setVisibility(View.INVISIBLE);
                    holder.row_cal_dist.setVisibility(View.INVISIBLE);
                    holder.lbl_cal_dist.setVisibility(View.INVISIBLE);
                    holder.tv_cal_dist.setVisibility(View.INVISIBLE);
                    holder.lbl_cal_dist_unit.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.row_vehicle_location.setVisibility(View.INVISIBLE);
                holder.lbl_vehicle_location.setVisibility(View.INVISIBLE);
                holder.tv_vehicle_location.setVisibility(View.INVISIBLE);
                holder.row_my_location.setVisibility(View.INVISIBLE);
                holder.lbl_my_location.setVisibility(View.INVISIBLE);
                holder.tv_my_location.setVisibility(View.INVISIBLE);
                holder.row_cal_dist.setVisibility(View.INVISIBLE);
                holder.lbl_cal_dist.setVisibility(View.INVISIBLE);
                holder.tv_cal_dist.setVisibility(View.INVISIBLE);
                holder.lbl_cal_dist_unit.setVisibility(View.INVISIBLE);
            }

            final String plate_no = tracks.get(position).getPlate_no();
            final String tracker_model = tracks.get(position).getTracker_model();


            // The list's item-click listener is replaced on every getView call. It reads tracks by
            // the clicked position at click time, so it follows the current, possibly filtered,
            // contents.
            ListView lvTracking = mRootView.findViewById(R.id.lv_tracking);
            if (lvTracking != null) {
                lvTracking.setOnItemClickListener((parent1, view, pos, id) -> {
                    String selected_imei = tracks.get(pos).getImei();
                    String selected_plate_no = tracks.get(pos).getPlate_no();
                    String selected_lat = tracks.get(pos).getLat();
                    String selected_lng = tracks.get(pos).getLng();

                    // A tap on a row whose coordinates are "null", empty or exactly "0" does
                    // nothing.
                    if (selected_lat.equals("null") || selected_lng.equals("null") || selected_lat.isEmpty() || selected_lng.isEmpty() || selected_lat.equals("0") || selected_lng.equals("0"))
                        return;
                    OpenMap(mJsondata, selected_imei, selected_plate_no, Double.valueOf(selected_lat), Double.valueOf(selected_lng), mGroupId);
                });
            }


            // The popup trigger is offered only when the session enables engine cut and the
            // tracker model equals one of the seven listed names exactly, including case.
            if (mySession.enable_engine_cut() && (tracker_model.equals("Totemtech") || tracker_model.equals("Totem-09")
                    || tracker_model.equals("T1") || tracker_model.equals("Ruptela") || tracker_model.equals("Concox")
                    || tracker_model.equals("FiFoTrack") || tracker_model.equals("iStartek"))) {

                // A recycled row may have hidden the trigger for another vehicle.
                holder.tv_popup_menu.setVisibility(View.VISIBLE);
                // Makes the trigger show a menu built from popup_menu, with a map entry and an
                // engine-cut entry.
                holder.tv_popup_menu.setOnClickListener(view -> {
                    PopupMenu popup = new PopupMenu(mContext, view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.popup_menu, popup.getMenu());
                    // The map entry applies the same coordinate check as a row tap, but to the lat
                    // and lng captured when this row was bound.
                    popup.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.mnu_map:
                                if (lat.equals("null") || lng.equals("null") || lat.isEmpty() || lng.isEmpty() || lat.equals("0") || lng.equals("0"))
                                    break;

                                OpenMap(mJsondata, imei, plate_no, Double.parseDouble(lat), Double.parseDouble(lng), mGroupId);
                                break;
                            case R.id.mnu_engine_cut:
                                openEngineCut(imei, plate_no);
                                break;
                            default:
                                // Any menu id other than the two handled ones throws, so each new
                                // entry in popup_menu needs a case here.
                                throw new IllegalStateException("Unexpected value: " + menuItem.getItemId());
                        }
                        return true;
                    });
                    popup.show();
                });
            } else {
                // INVISIBLE keeps the trigger's space, so rows line up whether or not the menu is
                // offered.
                holder.tv_popup_menu.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }

    /**
     * Chooses the status icon in priority order: a diff_min above 30 gives the loss icon, then
     * gps_status "V" gives gpsv, and otherwise a drawable is looked up by name. With an empty
     * icon_path the name is green_ plus the heading suffix when state is "1" and speed is above 0,
     * yellow_n when state is "1" and not moving, and red_park otherwise. With icon_path "car" the
     * same cases give car_run_ plus the suffix, car_start and car_stop. getIdentifier returns 0
     * when no drawable has that name, which leaves the image empty.
     */
    private int BindImgState(String icon_path, String state, int speed, int heading, String gps_status, int diff_min) {
        int resid = 0;
        if (diff_min > 30) {
            resid = R.drawable.loss;
        } else if (gps_status.equals("V")) {
            resid = R.drawable.gpsv;
        } else {
            String drawable_name = "";
            if (icon_path.length() == 0) {
                if (state.equals("1")) {
                    if (speed > 0) {
                        drawable_name = "drawable/green_" + IconHeading(heading);
                        resid = mContext.getResources().getIdentifier(drawable_name, null, mContext.getPackageName());
                    } else {
                        drawable_name = "drawable/yellow_n";
                        resid = mContext.getResources().getIdentifier(drawable_name, null, mContext.getPackageName());
                    }
                } else {
                    drawable_name = "drawable/red_park";
                    resid = mContext.getResources().getIdentifier(drawable_name, null, mContext.getPackageName());
                }
            } else {
                if (state.equals("1")) {
                    if (speed > 0) {
                        drawable_name = "drawable/" + icon_path + "_run_" + IconHeading(heading);
                        resid = mContext.getResources().getIdentifier(drawable_name, null, mContext.getPackageName());
                    } else {
                        drawable_name = "drawable/" + icon_path + "_start";
                        resid = mContext.getResources().getIdentifier(drawable_name, null, mContext.getPackageName());
                    }
                } else {
                    drawable_name = "drawable/" + icon_path + "_stop";
                    resid = mContext.getResources().getIdentifier(drawable_name, null, mContext.getPackageName());
                }
            }
        }

        return resid;
    }

    /**
     * Maps a heading in degrees to one of eight compass suffixes, each covering about 45 degrees
     * around its direction. Because heading is an int, the bounds act as whole degrees: 23 to 67
     * gives "en", 68 to 112 gives "e", and 0 to 22 or 338 to 360 gives "n". Values below 0 or
     * above 360 return an empty string. For example, 90 gives "e", so a moving vehicle with
     * icon_path "car" uses car_run_e.
     */
    private String IconHeading(int heading) {
        String head = "";
        if (heading >= 22.6 && heading <= 67.5)
            head = "en";
        else if (heading >= 67.6 && heading <= 112.5)
            head = "e";
        else if (heading >= 112.6 && heading <= 157.5)
            head = "es";
        else if (heading >= 157.6 && heading <= 202.5)
            head = "s";
        else if (heading >= 202.6 && heading <= 247.5)
            head = "ws";
        else if (heading >= 247.6 && heading <= 292.5)
            head = "w";
        else if (heading >= 292.6 && heading <= 337.5)
            head = "wn";
        else if (heading >= 337.6 && heading <= 360 || (heading >= 0) && heading <= 22.5)
            head = "n";
        return head;
    }

    /**
     * Starts TrackMap2Activity with the vehicle's imei, plate, coordinates and group id as extras.
     * CLEAR_TOP closes any activities above an existing instance of that activity in the task
     * instead of stacking them.
     */
    private void OpenMap(JSONObject jsondata, String imei, String plate_no, double lat, double lng, int groupId) {
        Intent intent = new Intent(mContext, TrackMap2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("imei", imei);
        intent.putExtra("plate_no", plate_no);
        intent.putExtra("lat", lat);
        intent.putExtra("lng", lng);
        intent.putExtra("groupId", groupId);
        if (jsondata != null)
            intent.putExtra("jsonStr", jsondata.toString());
        mContext.startActivity(intent);
    }

    private void openEngineCut(String imei, String plate_no) {
        Bundle bundle = new Bundle();
        bundle.putString("imei", imei);
        bundle.putString("plate_no", plate_no);
        // The cast needs the adapter's context to be an AppCompatActivity whose layout holds the
        // R.id.flContent container.
        AppCompatActivity activity = (AppCompatActivity) mContext;
        Fragment engine_cut = new EngineCutFragment();
        engine_cut.setArguments(bundle);

        // Back leads to the screen beneath the engine-cut screen; MainActivity keeps the entries
        // of sections left from coming back.
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.flContent, engine_cut, "Engine-cut");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("Engine-cut");
        transaction.commit();
    }

    /**
     * Created on the first getFilter call and then reused, so its snapshot of tracks is taken at
     * that moment.
     */
    private Filter filter;

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new AppFilter<>(tracks);
        return filter;
    }

    /**
     * Filters by plate number against a private copy of the records, so emptying the adapter's
     * list while publishing does not lose the full set. It is only built from tracks, so the
     * TrackData casts hold.
     */
    private class AppFilter<T> extends Filter {
        private ArrayList<T> sourceObjects;

        public AppFilter(List<T> objects) {
            sourceObjects = new ArrayList<T>();
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            // The constraint and each plate are lowercased, so matching is a case-insensitive
            // substring test: "ab1" matches the plate "XAB12".
            String filterSeq = chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<T> filterResult = new ArrayList<T>();
                for (T object : sourceObjects) {
                    TrackData track = (TrackData) object;
                    if (track.getPlate_no().toLowerCase().contains(filterSeq)) {
                        filterResult.add(object);
                    }
                }
                result.count = filterResult.size();
                result.values = filterResult;
            } else {
                // An empty constraint returns the whole snapshot, which restores the unfiltered
                // list.
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread. The adapter's list, which is tracks, is emptied and refilled
            // with the results, and notifyDataSetInvalidated then makes the ListView rebuild its
            // rows.
            ArrayList<T> result = (ArrayList<T>) results.values;
            notifyDataSetChanged();
            clear();
            for (int i = 0, l = result.size(); i < l; i++) {
                add((TrackData) result.get(i));
            }
            notifyDataSetInvalidated();
        }
    }

    /**
     * Caches a row's child views so recycled rows skip the lookups; each field is filled once,
     * when the row is inflated.
     */
    static class ViewHolder {
        public TextView tvCount;
        public TextView tvNo;
        public TextView tvPlateNo;
        public ImageView imgBattery;
        public ImageView imgState;

        public TextView tvDate;
        public TextView tvSpeed;
        public TextView tvFuel;
        public TextView tvTemp;
        public ImageView imgIn1;
        public ImageView imgIn2;
        public TextView tvAddress;

        public TextView tv_license_no;
        public ImageView img_driver_id_status;
        public RelativeLayout layout_license_no;
        public TextView lbl_license_no;

        public RelativeLayout row_vehicle_location;
        public TextView lbl_vehicle_location;
        public TextView tv_vehicle_location;
        public RelativeLayout row_my_location;
        public TextView lbl_my_location;
        public TextView tv_my_location;
        public RelativeLayout row_cal_dist;
        public TextView lbl_cal_dist;
        public TextView tv_cal_dist;
        public TextView lbl_cal_dist_unit;

        public RelativeLayout layout_license_name;
        public TextView lbl_license_name;
        public TextView tv_license_name;

        public TextView tv_popup_menu;
    }
}

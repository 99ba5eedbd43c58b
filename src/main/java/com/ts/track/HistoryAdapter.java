/*
 * Fills each row of a vehicle history list from a HistoryData entry: a state icon chosen from GPS
 * status, state, speed and heading, plus battery and input indicators, date, speed, fuel,
 * temperature, driver ID card status and optional license rows. Views are cached in a ViewHolder
 * stored as the row's tag, so recycled rows skip the lookups. Each getView also sets the item
 * click listener on listView1 inside the root view given to the constructor. A click copies the
 * history, trims it to at most 1500 entries around the clicked row and opens HistoryMapActivity
 * with that slice and the clicked point.
 */
package com.ts.track;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class HistoryAdapter extends ArrayAdapter<HistoryData> {

    LayoutInflater layoutInflater;
    Context mContext;
    int Resource;
    ArrayList<HistoryData> historys;
    ViewHolder holder;
    /**
     * View that contains listView1; getView looks the list up in it to attach the click listener.
     */
    private View mListRoot;
    String mPlate_no;

    /**
     * context must be an Activity, because getView casts it to get the inflater; resource is the
     * row layout and must contain every id looked up in getView.
     */
    public HistoryAdapter(Context context, View v, int resource, String plate_no, ArrayList<HistoryData> historys) {
        super(context, resource, historys);
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Resource = resource;
        this.historys = historys;
        this.mContext = context;
        this.mListRoot = v;
        this.mPlate_no = plate_no;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = new ViewHolder();

        // Only a newly inflated row pays for the lookups; a recycled convertView hands back its
        // holder through getTag.
        if (convertView == null) {
            LayoutInflater vi =
                    ((Activity) mContext).getLayoutInflater();
            convertView = vi.inflate(Resource, parent, false);
            holder.ll_row = convertView.findViewById(R.id.ll_row);
            holder.tvNo = convertView.findViewById(R.id.tv_no);
            holder.imgState = convertView.findViewById(R.id.img_state);
            holder.imgBattery = convertView.findViewById(R.id.img_battery);
            holder.tvDate = convertView.findViewById(R.id.tv_data_date);
            holder.tvSpeed = convertView.findViewById(R.id.tv_speed);
            holder.tvFuel = convertView.findViewById(R.id.tv_fuel);
            holder.tvTemp = convertView.findViewById(R.id.tv_temp);

            holder.imgIn1 = convertView.findViewById(R.id.img_in1);
            holder.imgIn2 = convertView.findViewById(R.id.img_in2);

            holder.tv_plate_no = convertView.findViewById(R.id.tv_plate_no);
            holder.tv_date1 = convertView.findViewById(R.id.tv_date1);
            holder.tv_date2 = convertView.findViewById(R.id.tv_date2);
            holder.tv_time1 = convertView.findViewById(R.id.tv_time1);
            holder.tv_time2 = convertView.findViewById(R.id.tv_time2);
            holder.tv_run_duration = convertView.findViewById(R.id.tv_run_duration);
            holder.tv_start_duration = convertView.findViewById(R.id.tv_start_duration);
            holder.tv_park_duration = convertView.findViewById(R.id.tv_park_duration);
            holder.tv_fuel = convertView.findViewById(R.id.tv_fuel);
            holder.tv_fuel_cost = convertView.findViewById(R.id.tv_fuel_cost);

            holder.row_license_no = convertView.findViewById(R.id.row_license_no);
            holder.tv_license_no = convertView.findViewById(R.id.tv_license_no);
            holder.row_license_name = convertView.findViewById(R.id.row_license_name);
            holder.tv_license_name = convertView.findViewById(R.id.tv_license_name);
            holder.img_driver_id_status = convertView.findViewById(R.id.img_driver_id_status);

            convertView.setTag(holder);

        } else {

            holder = (HistoryAdapter.ViewHolder) convertView.getTag();
        }

        String state = historys.get(position).getState();
        int speed = historys.get(position).getSpeed();
        int heading = historys.get(position).getHeading();
        String gps_status = historys.get(position).getGps_status();
        String in1 = historys.get(position).getIn1();
        String in2 = historys.get(position).getIn2();
        // Resource 0 leaves the battery image empty; only power_status "0" shows the battery icon.
        int battery_res = 0;
        if (historys.get(position).getPower_status().equals("0")) {
            battery_res = R.drawable.battery;
        }
        holder.tvNo.setText(String.valueOf(historys.get(position).getNo()));
        holder.imgState.setImageResource(BindImgState(state, speed, heading, gps_status));
        holder.imgBattery.setImageResource(battery_res);
        holder.tvDate.setText(historys.get(position).getData_date());
        holder.tvSpeed.setText(String.valueOf(speed));
        // Fuel and temperature may be null; the text is blanked then so a recycled row does not
        // keep the previous entry's value.
        if (historys.get(position).getFuel_left() != null) {
            holder.tvFuel.setText(historys.get(position).getFuel_left().toString());
        } else {
            holder.tvFuel.setText("");
        }
        if (historys.get(position).getTemp() != null) {
            holder.tvTemp.setText(historys.get(position).getTemp().toString());
        } else {
            holder.tvTemp.setText("");
        }

        // Each input shows green for "1", red for any other value, and no image when null.
        int img_in1 = 0;
        int img_in2 = 0;
        if (in1 != null) {
            img_in1 = (in1.equals("1")) ? R.drawable.circle_green : R.drawable.circle_red;
        }
        if (in2 != null) {
            img_in2 = (in2.equals("1")) ? R.drawable.circle_green : R.drawable.circle_red;
        }
        holder.imgIn1.setImageResource(img_in1);
        holder.imgIn2.setImageResource(img_in2);

        // The listener belongs to the whole list and reads the entry at the clicked position when
        // the click happens, so pos2 indexes historys.
        ListView list = mListRoot.findViewById(R.id.listView1);

        list.setOnItemClickListener((adapterView, v, pos2, id) -> {
            double lat2 = historys.get(pos2).getLat();
            double lng2 = historys.get(pos2).getLng();
            String data_date2 = historys.get(pos2).getData_date();
            OpenMap(pos2, mPlate_no, lat2, lng2, data_date2);
        });

        // The ID card icon shows only when driver_id_status is above 0 and state is "1": status 1
        // gives the on card and 2 or more the off card. Otherwise the icon is INVISIBLE, which
        // keeps its space in the row.
        if (historys.get(position).getDriver_id_status() > 0 && historys.get(position).getState().equals("1")) {
            if (historys.get(position).getDriver_id_status() == 1) {
                holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_on);
            } else {
                holder.img_driver_id_status.setImageResource(R.drawable.ic_id_card_off);
            }
            holder.img_driver_id_status.setVisibility(View.VISIBLE);

        } else {
            holder.img_driver_id_status.setVisibility(View.INVISIBLE);
        }

        // Without a license both license rows get height 0, which hides them. With a license they
        // get height 60 in pixels and show the license and the track1 value.
        ViewGroup.LayoutParams p_lc_no = holder.row_license_no.getLayoutParams();
        ViewGroup.LayoutParams p_lc_name = holder.row_license_name.getLayoutParams();
        if (historys.get(position).getLicense() == null) {
            if (p_lc_no != null) {
                p_lc_no.height = 0;
            }
            if (p_lc_name != null) {
                p_lc_name.height = 0;
            }
        } else {
            if (p_lc_no != null) {
                p_lc_no.height = 60;
            }
            if (p_lc_name != null) {
                p_lc_name.height = 60;
            }


            holder.tv_license_no.setText(historys.get(position).getLicense());
            holder.tv_license_name.setText(historys.get(position).getTrack1());

        }

        return convertView;
    }

    /**
     * GPS status "V" always gives gpsv. Otherwise state "1" gives green_<direction> when speed is
     * above 0 and yellow_<direction> when it is not, and any other state gives red_park. Example:
     * state "1", speed 40, heading 90 looks up drawable/green_e. getIdentifier returns 0 when no
     * drawable has that name.
     */
    private int BindImgState(String state, int speed, int heading, String gps_status) {
        int resId;
        if (gps_status.equals("V")) {
            resId = R.drawable.gpsv;
        } else {
            if (state.equals("1")) {
                String direction = IconHeading(heading);
                if (speed > 0) {
                    resId = mContext.getResources().getIdentifier("drawable/green" + "_" + direction, null, mContext.getPackageName());
                } else {
                    resId = mContext.getResources().getIdentifier("drawable/yellow" + "_" + direction, null, mContext.getPackageName());
                }
            } else {
                resId = mContext.getResources().getIdentifier("drawable/red_park", null, mContext.getPackageName());
            }
        }
        return resId;
    }

    /**
     * Maps a heading to one of eight 45-degree sectors. Because the angle is an int, the
     * fractional bounds act as whole-degree limits: 22 gives n, 23 gives en, 67 gives en and 68
     * gives e. Negative angles pass the below-22.5 test, and angles over 360 reach the final else,
     * so both give n.
     */
    private String IconHeading(int heading_angle) {
        String Sdirection;
        if (heading_angle >= 22.6 && heading_angle <= 67.5) {
            Sdirection = "en";
        } else if (heading_angle >= 67.6 && heading_angle <= 112.5) {
            Sdirection = "e";
        } else if (heading_angle >= 112.6 && heading_angle <= 157.5) {
            Sdirection = "es";
        } else if (heading_angle >= 157.6 && heading_angle <= 202.5) {
            Sdirection = "s";
        } else if (heading_angle >= 202.6 && heading_angle <= 247.5) {
            Sdirection = "ws";
        } else if (heading_angle >= 247.6 && heading_angle <= 292.5) {
            Sdirection = "w";
        } else if (heading_angle >= 292.6 && heading_angle <= 337.5) {
            Sdirection = "wn";
        } else if ((heading_angle >= 337.6 && heading_angle <= 360) || heading_angle < 22.5 || heading_angle == 22.5) {
            Sdirection = "n";
        } else {
            Sdirection = "n";
        }

        return Sdirection;
    }

    private void OpenMap(int pos2, String plate_no, double lat, double lng, String data_date) {

        // Copying keeps the trimming below from changing the adapter's own list.
        ArrayList<HistoryData> hisList = new ArrayList<HistoryData>();
        for (int i = 0; i < historys.size(); i++) {
            hisList.add(historys.get(i));
        }
        // Trim long histories to the entries around the selected position
        if (hisList.size() > 1500) {
            // Example: with 2000 entries and pos2 1000, start is 250 and stop is 1750. Removing
            // 250 from the front and then cutting the tail to 1500 keeps original indexes 250 to
            // 1749. With pos2 100, start is negative, nothing is removed in front and the first
            // 850 entries remain.
            int start = pos2 - 750;
            int stop = pos2 + 750;
            for (int j = 0; j < start; j++) {
                hisList.remove(0);
            }
            // After the removals above, stop is start places nearer the front.
            while (hisList.size() > stop - Math.max(start, 0)) {
                hisList.remove(hisList.size() - 1);
            }
        }
        Log.d("openMap", "size: " + historys.size());
        try {
            Intent intent = new Intent(mContext, HistoryMapActivity.class);
            // CLEAR_TOP closes any activities above an existing HistoryMapActivity in the task.
            // The list travels as the data extra, so HistoryData must be serializable.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("data_date", data_date);
            intent.putExtra("position", pos2);
            intent.putExtra("plate_no", plate_no);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.putExtra("data", hisList);

            mContext.startActivity(intent);

        } catch (Exception ex) {
            Log.d("openMap", String.valueOf(ex.getMessage()));
            Toast.makeText(mContext, "Map failed to open: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Row views found once per inflated row and kept as that row's tag.
     */
    class ViewHolder {
        public LinearLayout ll_row;
        public TextView tvNo;
        public ImageView imgState;
        public ImageView imgBattery;
        public TextView tvDate;
        public TextView tvSpeed;
        public TextView tvFuel;
        public TextView tvTemp;
        public ImageView imgIn1;
        public ImageView imgIn2;

        public TextView tv_plate_no;
        public TextView tv_date1;
        public TextView tv_date2;
        public TextView tv_time1;
        public TextView tv_time2;
        public TextView tv_run_duration;
        public TextView tv_start_duration;
        public TextView tv_park_duration;
        public TextView tv_fuel;
        public TextView tv_fuel_cost;

        public RelativeLayout row_license_no;
        public TextView tv_license_no;
        public RelativeLayout row_license_name;
        public TextView tv_license_name;

        public ImageView img_driver_id_status;
    }
}

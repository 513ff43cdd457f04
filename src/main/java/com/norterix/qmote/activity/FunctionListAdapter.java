/*
 * List adapter for the select-function screen that renders one row per function slot. Each
 * position is mapped through SelectFunctionActivity.functionInfos to a function type, which picks
 * the row's icon and label. Rows whose type is already assigned to the current click on the
 * current device are greyed out. Rows are recycled, and their child views are cached in a
 * ViewHolder kept in the view's tag.
 */
package com.norterix.qmote.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.util.Logger;

class FunctionListAdapter extends BaseAdapter {

    final SelectFunctionActivity activity;

    FunctionListAdapter(SelectFunctionActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // The count is fixed at 26, so functionInfos must hold at least 26 entries or getView
        // fails on get(position). It matches the types 0 to 25 that the switch below can label.
        return 26;
    }

    @Override
    public Object getItem(int position) {
        // The item is the position itself, not the function type; callers map it through
        // functionInfos.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SelectFunctionActivity.ViewHolder holder;
        // A null convertView means no recycled row is available, so a fresh row is inflated and
        // its child views are looked up once and cached. A recycled row reuses the holder from its
        // tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, the layout's root layout parameters are not applied.
            convertView = inflater.inflate(R.layout.item_select_action, null);
            // ViewHolder is an inner class of the activity, so it must be created through the
            // activity instance.
            holder = activity.new ViewHolder();
            holder.icon = (ImageView) convertView.findViewById(R.id.itemImgIcon);
            holder.label = (TextView) convertView.findViewById(R.id.itemTextTitle);
            holder.infoButton = (ImageButton) convertView.findViewById(R.id.itemInfo);
            convertView.setTag(holder);
        } else {
            holder = (SelectFunctionActivity.ViewHolder) convertView.getTag();
        }
        // The assignment check below runs on every bind and uses findQmote's result directly. The
        // device for address must therefore exist, and clickAction must be a decimal integer
        // string such as "2", or getView throws.
        Logger.debug("SelectFunctionActivity", "getView, position=" + position);
        // The info button carries its row position in its tag, so a handler reading the tag can
        // tell which row was tapped.
        holder.infoButton.setTag(position);
        // functions already assigned to this click are shown greyed out
        if (activity.app.qmoteManager.findQmote(activity.address).getManager()
                .getActionTypes(Integer.parseInt(activity.clickAction))
                .contains(SelectFunctionActivity.functionInfos.get(position))) {
            Logger.error("SelectFunctionActivity", "repeatAction: " + Integer.toString(position));
            // A clickable row takes the tap itself, so the ListView's item-click listener does not
            // fire for an assigned function. Unassigned rows are made non-clickable so their taps
            // reach that listener.
            convertView.setClickable(true);
            // The selected state drives the icon drawable, so assigned rows appear unselected
            // while available rows appear selected.
            holder.icon.setSelected(false);
            holder.label.setTextColor(activity.getResources().getColor(R.color.gray_background));
        } else {
            convertView.setClickable(false);
            holder.icon.setSelected(true);
            holder.label.setTextColor(activity.getResources().getColor(R.color.black));
        }
        // The switch keys on the function type, not the position, so reordering functionInfos
        // reorders rows without changing this mapping.
        switch (SelectFunctionActivity.functionInfos.get(position)) {
            case 0:
                holder.icon.setImageResource(R.drawable.selector_s_snooze);
                holder.label.setText(R.string.function_snooze);
                break;
            case 1:
                holder.icon.setImageResource(R.drawable.selector_s_camera);
                holder.label.setText(R.string.function_camera_shutter);
                break;
            case 2:
                holder.icon.setImageResource(R.drawable.selector_s_mute_ring);
                holder.label.setText(R.string.function_mute_ringtone);
                break;
            case 3:
                holder.icon.setImageResource(R.drawable.selector_s_dashboard);
                holder.label.setText(R.string.function_launch_dashboard);
                break;
            case 4:
                holder.icon.setImageResource(R.drawable.selector_s_launch_app);
                holder.label.setText(R.string.function_launch_app);
                break;
            case 5:
                holder.icon.setImageResource(R.drawable.selector_s_music);
                holder.label.setText(R.string.function_music_control);
                break;
            case 6:
                holder.icon.setImageResource(R.drawable.selector_s_location);
                holder.label.setText(R.string.function_send_current_location);
                break;
            case 7:
                holder.icon.setImageResource(R.drawable.selector_s_email);
                holder.label.setText(R.string.function_send_sms_email);
                break;
            case 8:
                holder.icon.setImageResource(R.drawable.selector_s_navigation);
                holder.label.setText(R.string.function_start_navigation);
                break;
            case 9:
                holder.icon.setImageResource(R.drawable.selector_s_flashlight);
                holder.label.setText(R.string.function_toggle_flashlight);
                break;
            case 10:
                holder.icon.setImageResource(R.drawable.selector_s_record);
                holder.label.setText(R.string.function_record_audio);
                break;
            case 11:
                holder.icon.setImageResource(R.drawable.selector_s_call);
                holder.label.setText(R.string.function_make_call);
                break;
            case 12:
                holder.icon.setImageResource(R.drawable.selector_s_volume);
                holder.label.setText(R.string.function_set_volume);
                break;
            case 13:
                holder.icon.setImageResource(R.drawable.selector_s_http);
                holder.label.setText(R.string.function_http_request);
                break;
            case 14:
                holder.icon.setImageResource(R.drawable.selector_s_remote_qmote);
                holder.label.setText(R.string.function_remote_qmote);
                break;
            case 15:
                holder.icon.setImageResource(R.drawable.selector_s_screenshot);
                holder.label.setText(R.string.function_screenshot);
                break;
            case 16:
                holder.icon.setImageResource(R.drawable.selector_s_lifx);
                holder.label.setText(R.string.function_lifx);
                break;
            case 17:
                holder.icon.setImageResource(R.drawable.selector_s_uber);
                holder.label.setText(R.string.function_uber);
                break;
            case 18:
                holder.icon.setImageResource(R.drawable.selector_s_wemo);
                holder.label.setText(R.string.function_wemo);
                break;
            case 19:
                holder.icon.setImageResource(R.drawable.selector_s_gopro);
                holder.label.setText(R.string.function_gopro);
                break;
            case 20:
                holder.icon.setImageResource(R.drawable.selector_s_broadcast);
                holder.label.setText(R.string.function_broadcast);
                break;
            case 21:
                holder.icon.setImageResource(R.drawable.selector_s_answer);
                holder.label.setText(R.string.function_answer_call);
                break;
            case 22:
                holder.icon.setImageResource(R.drawable.selector_s_fake_call);
                holder.label.setText(R.string.function_fake_call);
                break;
            case 23:
                holder.icon.setImageResource(R.drawable.selector_s_hue);
                holder.label.setText(R.string.function_hue);
                break;
            case 24:
                holder.icon.setImageResource(R.drawable.icon_s_find_phone);
                holder.label.setText(R.string.function_find_phone);
                break;
            case 25:
                holder.icon.setImageResource(R.drawable.selector_s_nest);
                holder.label.setText(R.string.function_nest);
                break;

            default:
                // An unknown type sets nothing, so a recycled row keeps the icon and label from
                // its previous use.
                break;
        }
        return convertView;
    }
}

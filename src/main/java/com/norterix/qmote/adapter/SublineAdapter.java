/*
 * Backs several kinds of list rows with one adapter, with the kind chosen by the integer viewType
 * given at construction. The items come either from the caller or, in the type-only constructor,
 * from DeviceRegistry names (3), WemoRegistry MAC addresses (4), a new empty list (5) or
 * DeviceCache entries (6). getView inflates a fresh row on every call and fills it according to
 * viewType, casting each item to the type that case expects. notifyDataSetChanged reloads the list
 * from its source for types 3 and 6 before notifying, so those lists follow their registries.
 */
package com.norterix.qmote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.norterix.qmote.R;
import com.norterix.qmote.model.DeviceEntry;
import com.norterix.qmote.model.SettingsState;
import com.norterix.qmote.util.Logger;
import info.hoang8f.android.segmented.SegmentedGroup;
import com.norterix.qmote.wemo.WemoDevice;
import com.norterix.qmote.wemo.WemoRegistry;
import com.norterix.qmote.cloud2.DeviceCache;
import com.norterix.qmote.cloud2.DeviceRegistry;

import java.util.ArrayList;
import java.util.List;

public class SublineAdapter extends BaseAdapter {

    private static String TAG = "SublineAdapter";
    /**
     * Raw list whose element type depends on viewType: SettingsState for 1, strings for 3, 4 and
     * 5, and DeviceEntry for 6.
     */
    public List items;
    private Context mContext;
    private int viewType = 0;

    /**
     * Removes from the held list without notifying; for types 3 and 6, the next
     * notifyDataSetChanged replaces the list from its source, which brings a removed entry back if
     * the source still has it.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    public SublineAdapter(Context context, List list, int type) {
        this.items = list;
        mContext = context;
        viewType = type;
    }

    /**
     * Only types 3 to 6 fill items here; any other type, such as 1, leaves it null, so those types
     * need the list constructor.
     */
    public SublineAdapter(Context context, int type) {
        mContext = context;
        viewType = type;

        switch (viewType) {
            case 3:
                items = DeviceRegistry.getInstance().getDeviceNames();
                break;
            case 4:
                items = WemoRegistry.getInstance().getMacAddresses();
                break;
            case 5:
                items = new ArrayList<Object>();
                break;
            case 6:
                items = DeviceCache.getInstance().getDevices();
                break;
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WemoDevice device;
        // Starts as the recycled view, but each known type replaces it with a newly inflated
        // layout; for a type with no case, the given convertView is returned unchanged.
        View view = convertView;
        TextView subLine;
        TextView title;

        switch (viewType) {
            case 1:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_subline, null);
                title = (TextView) view.findViewById(R.id.text_name);
                subLine = (TextView) view.findViewById(R.id.text_subline);
                // Type 1 expects SettingsState items, whose address fills the subline and whose
                // name, if set, fills the title.
                SettingsState state = (SettingsState) items.get(position);
                try {
                    subLine.setText(state.address);
                    if (null != state.name) {
                        title.setText(state.name);
                    } else {
                        // Example: address "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", and
                        // substring(8) gives "Qmote EEFF". Fewer than 8 characters left after
                        // removing colons throws, is logged, and leaves the layout's default
                        // title.
                        title.setText("Qmote " + state.address.replace(":", "").substring(8));
                    }
                } catch (Exception e) {
                    Logger.error(TAG, e.toString());
                }
                break;
            case 3:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_subline, null);
                title = (TextView) view.findViewById(R.id.text_name);
                subLine = (TextView) view.findViewById(R.id.text_subline);
                try {
                    // Example: "AB12: Kitchen" splits into the title "Kitchen" and the subline
                    // "AB12"; an item without ": " leaves one part, so strings[1] throws and the
                    // row keeps the layout's defaults.
                    String[] strings = ((String) items.get(position)).split(": ");
                    title.setText(strings[1]);
                    subLine.setText(strings[0]);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
                break;
            case 6:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_subline, null);
                title = (TextView) view.findViewById(R.id.text_name);
                subLine = (TextView) view.findViewById(R.id.text_subline);
                try {
                    DeviceEntry entry = (DeviceEntry) items.get(position);
                    title.setText(entry.name);
                    // A group entry is labelled as a structure, any other as a thermostat.
                    subLine.setText(entry.isGroup ? R.string.structure : R.string.thermostat);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
                break;
            case 4:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_wemo_dialog, null);

                ImageView icon = (ImageView) view.findViewById(R.id.img_wemo);
                title = (TextView) view.findViewById(R.id.text_name);
                subLine = (TextView) view.findViewById(R.id.text_model);
                TextView remote = (TextView) view.findViewById(R.id.text_remote);
                TextView ip_address = (TextView) view.findViewById(R.id.text_address);
                TextView url = (TextView) view.findViewById(R.id.text_url);
                // Each item is a key into WemoRegistry; if no device is found, the row keeps the
                // layout's default texts.
                device = WemoRegistry.getInstance().getDevice((String) items.get(position));
                if (null != device) {
                    try {
                        title.setText(device.friendlyName);
                        // The address field shows the device's MAC address, not an IP.
                        ip_address.setText(device.macAddress);
                        subLine.setText(device.deviceType);

                        // A setup URL selects the full row: device icon, remote-access text and
                        // trimmed URL; without one, the row gets the icon drawable and the
                        // wemo_cloud text.
                        if (null != device.setupUrl) {
                            icon.setImageBitmap(device.icon);
                            if (device.remoteAccess) {
                                remote.setText("RemoteAccess: enable");
                            } else {
                                remote.setText("RemoteAccess: disable");
                            }
                            url.setText(device.setupUrl.replace(":49153/setup.xml", ""));
                        } else {
                            icon.setImageResource(R.drawable.icon);
                            remote.setText(R.string.wemo_cloud);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, e.toString());
                    }
                }
                break;
            case 5:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_wemo_control, null);
                view.setBackground(mContext.getResources().getDrawable(R.drawable.selector_bg_white_dark));

                title = (TextView) view.findViewById(R.id.text_name);
                subLine = (TextView) view.findViewById(R.id.text_model);
                TextView ip = (TextView) view.findViewById(R.id.text_address);
                SegmentedGroup segmented = (SegmentedGroup) view.findViewById(R.id.item_segmented);
                RadioButton on = (RadioButton) view.findViewById(R.id.wemo_on);
                RadioButton off = (RadioButton) view.findViewById(R.id.wemo_off);
                RadioButton toggle = (RadioButton) view.findViewById(R.id.wemo_toggle);

                device = WemoRegistry.getInstance().getDevice((String) items.get(position));
                if (null != device) {
                    title.setText(device.friendlyName);
                    subLine.setText(device.deviceType);
                    ip.setText(device.macAddress);

                    // A CoffeeMaker row makes its radio buttons invisible, though they still take
                    // up space, and the check below still runs.
                    if (device.deviceType.equals("CoffeeMaker")) {
                        segmented.setVisibility(View.INVISIBLE);
                    }

                    // The device's version string picks the checked button: "0" off, "1" on, "2"
                    // or "3" toggle, and anything else on.
                    switch (device.version) {
                        case "0":
                            off.setChecked(true);
                            break;
                        case "1":
                            on.setChecked(true);
                            break;
                        case "2":
                        case "3":
                            toggle.setChecked(true);
                            break;
                        default:
                            on.setChecked(true);
                            break;
                    }
                }
                break;
        }

        return view;
    }

    @Override
    public void notifyDataSetChanged() {
        // Types 3 and 6 fetch the list again from their source; other types keep the list they
        // hold, including any removeItem changes.
        if (viewType == 3) {
            this.items = DeviceRegistry.getInstance().getDeviceNames();
        }
        else if (viewType == 6) {
            this.items = DeviceCache.getInstance().getDevices();
        }
        super.notifyDataSetChanged();
    }
}

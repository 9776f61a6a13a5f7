/*
 * Binds a list of PoiInfo entries to rows inflated from the item_location layout, showing each
 * entry's name and address. Rows are recycled: when a row is first built, its views are looked up
 * once into a PoiViewHolder that is stored as the row's tag, and later getView calls reuse that
 * holder. The caller's list is stored without copying, so count and items always reflect its
 * current contents.
 */
package app.poi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.zebra.paoyou.R;

import java.util.List;

public class PoiListAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<PoiInfo> pois;

    public PoiListAdapter(Activity activity, List<PoiInfo> pois) {
        this.pois = pois;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id, so an id follows the slot, not the PoiInfo, if the
        // list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PoiViewHolder holder;
        if (convertView == null) {
            // Only reached for a fresh row; the holder built next does the findViewById lookups
            // once for this view.
            convertView = View.inflate(activity,R.layout.item_location,null);
            holder = new PoiViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PoiViewHolder) convertView.getTag();
        }
        PoiInfo item = pois.get(position);
        holder.nameView.setText(item.name);
        holder.addressView.setText(item.address);
        return convertView;
    }

    class PoiViewHolder {
        TextView nameView;
        TextView addressView;
        LinearLayout locationLayout;

        public PoiViewHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tv_name);
            addressView = (TextView) view.findViewById(R.id.tv_address);
            locationLayout = (LinearLayout) view.findViewById(R.id.ll_location);
        }
    }
}

/*
 * Supplies the rows of a province or city wheel by casting each stored JsonModel to Province or
 * City, according to the type given at construction, and returning its name in the language the
 * session reports. A selected index can be set directly or found by matching a name, and it makes
 * that row render in black through Html.fromHtml. setItems replaces the whole list and triggers a
 * redraw, so callers load items before selecting by name.
 */
package com.zebra.android.user;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;

import com.zebra.android.bo.City;
import com.zebra.android.bo.Province;
import com.zebra.android.view.wheel.TextWheelAdapter;
import com.zebra.paoyou.R;

import app.data.session.Language;
import app.http.JsonModel;

import java.util.ArrayList;
import java.util.List;

class CityWheelAdapter extends TextWheelAdapter {

    /**
     * Type constants passed to the constructor; any other value makes getItemText return empty
     * text and selectByName do nothing.
     */
    public static int TYPE_PROVINCE = 0;
    public static int TYPE_CITY = 1;

    private final Context context;
    
    /**
     * Starts at 0, so the first row is highlighted until a selection is made; setItems does not
     * reset it, so it can point past the end of a shorter list.
     */
    private int selectedIndex;
    private String pendingSelection;
    private int type;
    private final List<JsonModel> items;

    public CityWheelAdapter(Context context, int type) {
        super(context, R.layout.item_switch_city, 0);
        this.setItemTextResource(R.id.name);
        this.context = context;
        this.type = type;
        items = new ArrayList<JsonModel>();
    }
    
    /**
     * Copies the given elements into the adapter's own list; null or empty input leaves the
     * adapter empty.
     */
    public void setItems(List items){
        this.items.clear();
        if(items!=null&&items.size()>0){
            this.items.addAll(items);
        }
        notifyDataChanged();
    }
    
    @Override
    protected CharSequence getItemText(int index) {
        CharSequence item = "";
        // An out-of-range index, such as a stale selectedIndex after a shorter list is loaded,
        // yields empty text instead of throwing.
        if (items.isEmpty() || index>=items.size()) {
            return item;
        }
        if (type == TYPE_PROVINCE) {
            Province province = (Province)items.get(index);

            // TW picks the traditional name and EN the English name; every other language falls
            // back to the base name.
            if (Language.fromContext(context) == Language.TW) {
                item = province.getProvinceNameTr();
            } else if (Language.fromContext(context) == Language.EN) {
                item = province.getProvinceNameEn();
            } else {
                item = province.getProvinceName();
            }
        } else if (type == TYPE_CITY) {
            City city = (City)items.get(index);
            if (Language.fromContext(context) == Language.TW) {
                item = city.getCityNameTr();
            } else if (Language.fromContext(context) == Language.EN) {
                item = city.getCityNameEn();
            } else {
                item = city.getCityName();
            }
        }
        // Only the selected row is wrapped in a font tag, so it is drawn black while other rows
        // keep the layout's text color.
        if (selectedIndex == index) {
            item = Html.fromHtml("<font color=\"#000000\">"+item+"</font>");
        }

        return item;
    }
    
    @Override
    public View getItemView(int index, View cachedView, ViewGroup parent) {
        View view = super.getItemView(index, cachedView, parent);

        return view;
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    /**
     * Compares against each spelling of the name, and for cities also against getCityNamePy; the
     * first match wins. When nothing matches, selectedIndex keeps its previous value. A null name
     * throws NullPointerException as soon as there is an item to compare.
     */
    public void selectByName(String name) {
        if(type == TYPE_PROVINCE) {
            for(int i=0; i<items.size(); i++) {
                Province province = (Province) items.get(i);
                if(name.equals(province.getProvinceName()) || name.equals(province.getProvinceNameTr()) ||
                        name.equals(province.getProvinceNameEn())) {
                    selectedIndex = i;
                    return;
                }
            }
        } else if(type == TYPE_CITY) {
            for(int i=0; i<items.size(); i++) {
                City city = (City)items.get(i);
                if(name.equals(city.getCityName()) || name.equals(city.getCityNameTr()) ||
                        name.equals(city.getCityNamePy()) || name.equals(city.getCityNameEn())) {
                    selectedIndex = i;
                    return;
                }
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isEmpty() {
        return getItemsCount() == 0;
    }

    public void setPendingSelection(String pendingSelection) {
        this.pendingSelection = pendingSelection;
    }
}

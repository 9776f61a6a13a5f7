/*
 * Serves one page of a paged icon grid. The type picks one of three icon arrays in ExpressionUtil
 * and a page size: 21 for types 0 and 3, and 8 for type 2. A position within the page maps to the
 * array index pageIndex times page size plus position. getCount works out how many cells the page
 * holds, and getView inflates one of two cell layouts and sets the icon, loading type 2 through
 * ImageDisplayHelper and the others directly as a resource.
 */
package com.zebra.android.xmpp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

public class ExpressionAdapter extends BaseAdapter {

    /**
     * Caches the cell's ImageView in the view's tag so recycled views skip findViewById.
     */
    public static class ViewHolder {

        ImageView imageView;
    }

    private final Context context;

    private int pageIndex;

    private int expressionType;

    public ExpressionAdapter(Context context, int type, int pageIndex) {

        this.context = context;

        this.pageIndex = pageIndex;

        this.expressionType = type;

        // Field initializers run before the constructor body, so the columnCount = 0 declared
        // below is overwritten here.
        if (expressionType == 2) {
            columnCount = 8;
        } else {
            columnCount = 21;
        }
    }

    private final String tag = "ExpressionListAdapter";

    /**
     * Icons per page used by getView; it is fixed in the constructor, while getCount, getItem and
     * getItemId use the literal sizes.
     */
    private int columnCount = 0;

    public int getPageIndex() {

        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {

        this.pageIndex = pageIndex;
    }

    public int getExpressionType() {

        return expressionType;
    }

    public void setExpressionType(int expressionType) {

        this.expressionType = expressionType;
    }

    /**
     * Example for type 0: with 50 icons and GROUP1_PAGES at 2, pages 0 and 1 give 21 and page 2
     * gives 50 − 42 = 8, while a remainder of exactly 0 becomes 21. Types 0 and 2 give 0 past
     * their page limit, and unknown types give 0.
     */
    public int getCount() {
        int mainCount = 0;

        if (expressionType == 0) {

            if (pageIndex <= ExpressionUtil.GROUP1_PAGES) {

                if (pageIndex < ExpressionUtil.GROUP1_PAGES) {

                    mainCount = 21;
                } else {

                    mainCount = ExpressionUtil.GROUP1_ICONS.length - (pageIndex) * 21;

                    if (mainCount == 0) {

                        mainCount = 21;
                    }
                }
            }
        } else if (expressionType == 3) {

            if (pageIndex < ExpressionUtil.GROUP3_PAGES) {

                mainCount = 21;
            } else {

                mainCount = ExpressionUtil.GROUP3_ICONS.length - (pageIndex) * 21;

                if (mainCount == 0) {

                    mainCount = 21;
                }
            }
        } else if (expressionType == 2) {

            if (pageIndex <= ExpressionUtil.GROUP2_PAGES) {

                if (pageIndex < ExpressionUtil.GROUP2_PAGES) {

                    mainCount = 8;
                } else {

                    mainCount = ExpressionUtil.GROUP2_ICONS.length - (pageIndex) * 8;
                }
            }
        }

        return mainCount;
    }

    /**
     * Returns the boxed resource id, or null for any type other than 0, 2 or 3.
     */
    public Object getItem(int position) {

        Integer ret = null;

        if (expressionType == 0) {

            int index = pageIndex * 21 + position;
            ret = ExpressionUtil.GROUP1_ICONS[index];
        } else if (expressionType == 3) {

            int index = pageIndex * 21 + position;
            ret = ExpressionUtil.GROUP3_ICONS[index];
        } else if (expressionType == 2) {

            int index = pageIndex * 8 + position;
            ret = ExpressionUtil.GROUP2_ICONS[index];
        }

        return ret;
    }

    /**
     * The id is the flat index into the type's icon array.
     */
    public long getItemId(int position) {

        if (expressionType == 2) {

            return pageIndex * 8 + position;
        } else {

            return pageIndex * 21 + position;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        ViewHolder holder = null;

        if (convertView == null) {

            if (expressionType == 2) {

                view = View.inflate(context, R.layout.chat_hotapp_expression, null);
            } else {

                view = View.inflate(context, R.layout.chat_singleexpression, null);
            }

            holder = new ViewHolder();

            holder.imageView = (ImageView) view.findViewById(R.id.image);

            view.setTag(holder);
        } else {

            view = convertView;
        }

        int index = pageIndex * columnCount + position;

        // Unknown types leave the id at 0.
        int iconResId = 0;

        if (expressionType == 0) {

            iconResId = ExpressionUtil.GROUP1_ICONS[index];
        } else if (expressionType == 3) {

            iconResId = ExpressionUtil.GROUP3_ICONS[index];
        } else if (expressionType == 2) {

            iconResId = ExpressionUtil.GROUP2_ICONS[index];
        }

        holder = (ViewHolder) view.getTag();

        ImageView imageView = holder.imageView;

        if (expressionType == 2) {

            ImageDisplayHelper.displayDrawableMedia(context, imageView, iconResId);
        } else {

            imageView.setImageResource(iconResId);
        }

        return view;
    }
}

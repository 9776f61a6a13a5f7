package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zebra.paoyou.R;

import java.util.List;

/**
 * A menu sliding up from the bottom: an optional header, one button per item and a cancel
 * button. The item buttons have the ids bt_one, bt_two, ... in order. A press on an item closes
 * the sheet and calls both listeners: the ActionSheetListener with the button, the
 * OnItemSelectListener with its position, its text and the sheet's data. Cancel only closes it.
 */
public class ActionSheet extends Dialog implements View.OnClickListener {

    /** Override one of the methods: each default hands on to the next. */
    public interface ActionSheetListener {
        default void onItemClick(View view) {
            onSheetItemClick(view);
        }

        default void onSheetItemClick(View view) {
            onActionClick(view);
        }

        default void onActionClick(View view) {
            onAction(view);
        }

        default void onAction(View view) {
        }
    }

    /** position is -1 for the extra entry of showItems(items, title, extra). */
    public interface OnItemSelectListener {
        default void onItemSelect(View view, int position, String text, Object data) {
            onItemSelected(view, position, text, data);
        }

        default void onItemSelected(View view, int position, String text, Object data) {
        }
    }

    private static final int[] ITEM_IDS = { R.id.bt_one, R.id.bt_two, R.id.bt_three, R.id.bt_four,
            R.id.bt_five, R.id.bt_six };

    private final LinearLayout content;
    private ActionSheetListener actionListener;
    private OnItemSelectListener selectListener;
    private Object data;
    private int destructiveIndex = -1;
    private int destructiveColor;

    public ActionSheet(Context context) {
        super(context);
        // Must come before setContentView, because the window rejects feature requests once
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(context.getResources().getColor(R.color.helper_dialog_background));
        setContentView(content);
        // Pinned to the bottom at full width, so the sheet appears as a strip along the bottom.
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setListener(ActionSheetListener listener) {
        this.actionListener = listener;
    }

    public void setActionSheetListener(ActionSheetListener listener) {
        setListener(listener);
    }

    public void setActionListener(ActionSheetListener listener) {
        setListener(listener);
    }

    public void setOnItemClickListener(ActionSheetListener listener) {
        setListener(listener);
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.selectListener = listener;
    }

    /** Handed to the OnItemSelectListener with each selection. */
    public void setData(Object data) {
        this.data = data;
    }

    /** The objects behind the items, handed to the OnItemSelectListener as its data. */
    public void setItems(List<?> objects) {
        setData(objects);
    }

    /** Shows the items, under the title when it is not null. */
    public void setItems(String[] items, String title) {
        // Shows the sheet at once, despite the name.
        showSheet(title, items, null);
    }

    public void show(String[] items, String title) {
        showSheet(title, items, null);
    }

    public void showItems(String[] items, String title) {
        showSheet(title, items, null);
    }

    /** Shows the items with an extra first entry that selects position -1. */
    public void showItems(String[] items, String title, String extra) {
        showSheet(title, items, extra);
    }

    public void showItems(String... items) {
        showSheet(null, items, null);
    }

    public void showMenu(String[] items, String title) {
        showSheet(title, items, null);
    }

    public void show(String item) {
        showItems(item);
    }

    public void showItem(String item) {
        showItems(item);
    }

    public void showSingle(String item) {
        showItems(item);
    }

    public void showOption(String item) {
        showItems(item);
    }

    public void addButton(String item) {
        showItems(item);
    }

    public void addItem(String item) {
        showItems(item);
    }

    public void showPair(String first, String second) {
        showItems(first, second);
    }

    public void addItems(String... items) {
        showItems(items);
    }

    public void addButtons(String... items) {
        showItems(items);
    }

    /** One item under a question, e.g. "Delete" under "Delete this photo?". */
    public void showConfirm(String item, String title, String message) {
        // The message wins over the title. An empty message gives no header, even when there is a
        // title.
        showSheet(message != null ? message : title, new String[] { item }, null);
    }

    /** Draws the item at this position in the colour, e.g. red for a delete. */
    public void setDestructiveItem(int index, int color) {
        // Kept so that items at this index are coloured in later showSheet calls too.
        destructiveIndex = index;
        destructiveColor = color;
        // Tags are boxed positions, so this finds a button that is already on screen.
        View item = content.findViewWithTag(index);
        if (item instanceof TextView) {
            ((TextView) item).setTextColor(color);
        }
    }

    private void showSheet(String header, String[] items, String extra) {
        // Each show replaces the previous header and buttons instead of adding to them.
        content.removeAllViews();
        if (!TextUtils.isEmpty(header)) {
            TextView headerView = new TextView(getContext());
            headerView.setText(header);
            headerView.setGravity(Gravity.CENTER);
            headerView.setTextColor(getContext().getResources().getColor(R.color.helper_dialog_text));
            // 12dp in pixels, e.g. 24 at density 2.
            int pad = (int) (12 * getContext().getResources().getDisplayMetrics().density);
            headerView.setPadding(pad, pad, pad, pad);
            content.addView(headerView);
        }
        // The extra entry sits below the header and above the items, and carries position -1.
        if (extra != null) {
            addButton(extra, -1, View.NO_ID);
        }
        for (int i = 0; i < items.length; i++) {
            // Only the first six items get the bt_ ids. Later ones have no id but still carry
            // their position tag.
            Button button = addButton(items[i], i, i < ITEM_IDS.length ? ITEM_IDS[i] : View.NO_ID);
            if (i == destructiveIndex) {
                button.setTextColor(destructiveColor);
            }
        }
        // The cancel button's tag is null, so its own listener below takes the place of the
        // sheet's; onClick unboxes the tag.
        Button cancel = addButton(getContext().getString(R.string.helper_dialog_cancel), null, View.NO_ID);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        show();
    }

    private Button addButton(String text, Integer position, int id) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setId(id);
        button.setTag(position);
        button.setOnClickListener(this);
        content.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return button;
    }

    @Override
    public void onClick(View v) {
        // The sheet is already closed when the listeners run, so a listener may show it again with
        // new items.
        dismiss();
        int position = (Integer) v.getTag();
        // The extra entry (-1) reaches only the OnItemSelectListener.
        if (actionListener != null && position >= 0) {
            actionListener.onItemClick(v);
        }
        if (selectListener != null) {
            // Every sheet button is a Button, which is a TextView, so this cast holds.
            selectListener.onItemSelect(v, position, ((TextView) v).getText().toString(), data);
        }
    }
}

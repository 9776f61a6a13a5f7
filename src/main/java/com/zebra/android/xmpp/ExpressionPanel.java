/*
 * Drives the expression panel under the chat input: three buttons pick an expression group, a
 * ViewPager pages through grids of icons, and a row of seven dots marks the current page. The
 * constructor inflates the stub, binds the views and builds seven GridViews that all three groups
 * share, then clicks the default-group button so the panel opens on that group. A group switch
 * empties every grid, fills page 0 and attaches that group's pager adapter. Later pages are filled
 * by onPageSelected as the user swipes. Grid taps either send a code at once (group 2), delete
 * text before the cursor, or insert an image span into inputEdit, all based on the `mode` field.
 */
package com.zebra.android.xmpp;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zebra.paoyou.R;

import java.util.ArrayList;
import java.util.List;

class ExpressionPanel implements View.OnClickListener {

    /**
     * Text field that grid taps edit: image spans are inserted at the selection and delete cells
     * remove text before the cursor.
     */
    public final EditText inputEdit;

    private final ChatActivity activity;
    private final ChatActivityHelper host;
    private final View panelView;

    private ViewPager viewPager;

    /**
     * Page indicator dots, one per pager position. Each group shows as many as it has pages (4, 3
     * or 7) and hides the rest.
     */
    private ImageView pageDot0, pageDot1, pageDot2, pageDot3, pageDot4, pageDot5, pageDot6;

    /**
     * Grids inflated once in initPages. The same seven instances serve every group, so a grid's
     * adapter says which group and page it shows.
     */
    private GridView pageGrid0, pageGrid1, pageGrid2, pageGrid3, pageGrid4, pageGrid5, pageGrid6;

    private ImageButton emojiButton;
    private ImageButton newButton;
    private ImageButton defaultButton;

    // Selected expression group: 0 = emoji, 2 = new, 3 = default, -1 = none yet
    private int mode = -1;

    /**
     * Page lists built from the shared grids: emoji uses grids 0-3, default 0-2 and new 0-6. A
     * grid can sit in several lists, which works because only one adapter is on the pager at a
     * time.
     */
    private final List<GridView> emojiPages = new ArrayList<>();
    private final List<GridView> newPages = new ArrayList<>();
    private final List<GridView> defaultPages = new ArrayList<>();

    /**
     * Serves emojiPages to the pager. The page object is the GridView itself, so isViewFromObject
     * compares by identity and instantiate/destroy just add or remove that view. The two adapters
     * below differ only in their list.
     */
    PagerAdapter emojiAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return emojiPages.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(emojiPages.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(emojiPages.get(position));
            return emojiPages.get(position);
        }
    };

    PagerAdapter defaultAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return defaultPages.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(defaultPages.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(defaultPages.get(position));
            return defaultPages.get(position);
        }
    };

    PagerAdapter newAdapter = new PagerAdapter() {

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return newPages.size();
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(newPages.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(newPages.get(position));
            return newPages.get(position);
        }
    };


    /**
     * Fields are assigned before bindViews because initPages inflates with `activity` and its
     * final performClick runs onClick, which reads the dots and buttons.
     */
    public ExpressionPanel(ChatActivity activity, ChatActivityHelper host, ViewStub viewStub, EditText inputEdit) {
        this.activity = activity;
        this.host = host;
        this.inputEdit = inputEdit;

        panelView = viewStub.inflate();
        bindViews();
    }

    /**
     * The buttons, dots and viewPager must all be bound before initPages runs, because that method
     * sets the page listener and triggers onClick.
     */
    private void bindViews() {
        pageDot0 = (ImageView) panelView.findViewById(R.id.page0_select);
        pageDot1 = (ImageView) panelView.findViewById(R.id.page1_select);
        pageDot2 = (ImageView) panelView.findViewById(R.id.page2_select);
        pageDot3 = (ImageView) panelView.findViewById(R.id.page3_select);
        pageDot4 = (ImageView) panelView.findViewById(R.id.page4_select);
        pageDot5 = (ImageView) panelView.findViewById(R.id.page5_select);
        pageDot6 = (ImageView) panelView.findViewById(R.id.page6_select);

        emojiButton = (ImageButton) panelView.findViewById(R.id.btn_emoji_expression);
        emojiButton.setOnClickListener(this);

        defaultButton = (ImageButton) panelView.findViewById(R.id.btn_default_expression);
        defaultButton.setOnClickListener(this);

        newButton = (ImageButton) panelView.findViewById(R.id.btn_new_expression);
        newButton.setOnClickListener(this);

        viewPager = (ViewPager) panelView.findViewById(R.id.viewpager);

        initPages(mode);
    }

    public void show() {
        panelView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        panelView.setVisibility(View.GONE);
    }

    /**
     * Drops every grid's adapter, so the next setupGrid on a grid builds a fresh ExpressionAdapter
     * instead of updating the old one.
     */
    private void clearGridAdapters() {
        pageGrid0.setAdapter(null);
        pageGrid1.setAdapter(null);
        pageGrid2.setAdapter(null);
        pageGrid3.setAdapter(null);
        pageGrid4.setAdapter(null);
        pageGrid5.setAdapter(null);
        pageGrid6.setAdapter(null);
    }

    public int getPanelVisibility() {
        return panelView.getVisibility();
    }

    /**
     * Must run once only: each call adds the grids to the lists again, and getCount would then
     * grow, e.g. emoji from 4 to 8.
     */
    private void initPages(int mode) {
        this.pageGrid0 = (GridView) View.inflate(activity, R.layout.chat_grid, null);
        this.pageGrid1 = (GridView) View.inflate(activity, R.layout.chat_grid, null);
        this.pageGrid2 = (GridView) View.inflate(activity, R.layout.chat_grid, null);
        this.pageGrid3 = (GridView) View.inflate(activity, R.layout.chat_grid, null);
        this.pageGrid4 = (GridView) View.inflate(activity, R.layout.chat_grid, null);
        this.pageGrid5 = (GridView) View.inflate(activity, R.layout.chat_grid, null);
        this.pageGrid6 = (GridView) View.inflate(activity, R.layout.chat_grid, null);

        emojiPages.add(pageGrid0);
        emojiPages.add(pageGrid1);
        emojiPages.add(pageGrid2);
        emojiPages.add(pageGrid3);

        defaultPages.add(pageGrid0);
        defaultPages.add(pageGrid1);
        defaultPages.add(pageGrid2);

        newPages.add(pageGrid0);
        newPages.add(pageGrid1);
        newPages.add(pageGrid2);
        newPages.add(pageGrid3);
        newPages.add(pageGrid4);
        newPages.add(pageGrid5);
        newPages.add(pageGrid6);

        viewPager.setOnPageChangeListener(new PageChangeListener());

        // Start on the default expression group
        defaultButton.performClick();
    }

    /**
     * Each branch runs only when its group differs from `mode`, so a repeat tap on the selected
     * button does nothing. Otherwise it marks the button as pressed, resets the dots to page 0
     * with the right number shown, fills page 0 and swaps the pager adapter.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_emoji_expression) {
            if (mode != 0) {
                // After this clear, grids other than page 0 stay empty until onPageSelected fills
                // them for the new group.
                clearGridAdapters();
                emojiButton.setBackgroundResource(R.drawable.chat_biaoqing_1_down);
                newButton.setBackgroundResource(R.drawable.chat_biaoqing_1);
                defaultButton.setBackgroundResource(R.drawable.chat_biaoqing_1);
                mode = 0;
                pageDot0.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_focused));
                pageDot1.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot2.setVisibility(View.VISIBLE);
                pageDot3.setVisibility(View.VISIBLE);
                pageDot4.setVisibility(View.GONE);
                pageDot5.setVisibility(View.GONE);
                pageDot6.setVisibility(View.GONE);
                pageDot2.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot3.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));

                // Only the first page is filled here; the pager starts at position 0, and
                // onPageSelected handles the others.
                setupGrid(pageGrid0, mode, 0);
                viewPager.setAdapter(emojiAdapter);
                emojiAdapter.notifyDataSetChanged();
            }

        } else if (viewId == R.id.btn_default_expression) {
            if (mode != 3) {
                clearGridAdapters();
                emojiButton.setBackgroundResource(R.drawable.chat_biaoqing_1);
                newButton.setBackgroundResource(R.drawable.chat_biaoqing_1);
                defaultButton.setBackgroundResource(R.drawable.chat_biaoqing_1_down);
                mode = 3;
                pageDot0.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_focused));
                pageDot1.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot2.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot3.setVisibility(View.GONE);
                pageDot4.setVisibility(View.GONE);
                pageDot5.setVisibility(View.GONE);
                pageDot6.setVisibility(View.GONE);

                setupGrid(pageGrid0, mode, 0);
                viewPager.setAdapter(defaultAdapter);
                defaultAdapter.notifyDataSetChanged();
            }

        } else if (viewId == R.id.btn_new_expression) {
            if (mode != 2) {
                clearGridAdapters();
                emojiButton.setBackgroundResource(R.drawable.chat_biaoqing_1);
                newButton.setBackgroundResource(R.drawable.chat_biaoqing_1_down);
                defaultButton.setBackgroundResource(R.drawable.chat_biaoqing_1);
                mode = 2;
                pageDot0.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_focused));
                pageDot1.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot2.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot3.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot4.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot5.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot6.setImageDrawable(activity.getResources().getDrawable(R.drawable.page_point_unfocused));
                pageDot3.setVisibility(View.VISIBLE);
                pageDot4.setVisibility(View.VISIBLE);
                pageDot5.setVisibility(View.VISIBLE);
                pageDot6.setVisibility(View.VISIBLE);

                setupGrid(pageGrid0, mode, 0);
                viewPager.setAdapter(newAdapter);
                newAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Makes `wall` show the given page of the given group. Group 2 uses 4 columns and the others
     * use 7. An existing adapter is retyped and invalidated rather than replaced.
     */
    private void setupGrid(GridView wall, int group, int page) {
        ExpressionAdapter exAdapter = (ExpressionAdapter) wall.getAdapter();
        if (group == 2) {
            wall.setNumColumns(4);
        } else {
            wall.setNumColumns(7);
        }

        // A null adapter means a fresh grid or one just cleared by clearGridAdapters.
        if (exAdapter == null) {
            wall.setAdapter(new ExpressionAdapter(activity, group, page));
        } else {
            exAdapter.setExpressionType(group);
            exAdapter.setPageIndex(page);
            exAdapter.notifyDataSetInvalidated();
        }

        // The same listener goes on every grid. It reads `mode` when the tap happens, not when the
        // grid was set up.
        wall.setOnItemClickListener(itemClickListener);
    }

    /**
     * Routes a tap by the cell's item id. In group 2 the icon is sent as its own message. Ids 20,
     * 41, 62 and 79 (and 54 in group 3) act as delete keys, and any other id inserts an image into
     * the input.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // Group 2 icons go straight out through the activity as an "expression" message and
            // the input text is not touched.
            if (mode == 2) {
                String code = ExpressionUtil.buildCode((int) id, mode);
                activity.sendMessage(code, "expression");

            } else if (id == 20
                    || id == 41
                    || id == 62
                    || id == 79
                    || (mode == 3 && id == 54)) {

                // Delete key cell
                int firstPos = inputEdit.getSelectionStart();
                // Texts longer than 2 characters may end in a name code of up to 6 characters, so
                // deleteBeforeCursor tries to remove a whole code. Shorter texts lose one
                // character.
                int charCount = inputEdit.getText().length();
                if (charCount > 2) {

                    // When getSelectionStart returns -1, only firstPos changes, so nothing is
                    // deleted in this case.
                    if (firstPos == -1) {
                        // Do nothing.
                        if (charCount == 6) {
                            firstPos = inputEdit.getEditableText().length() - 6;
                        } else if (charCount == 5) {
                            firstPos = inputEdit.getEditableText().length() - 5;
                        } else if (charCount == 4) {
                            firstPos = inputEdit.getEditableText().length() - 4;
                        } else if (charCount == 3) {
                            firstPos = inputEdit.getEditableText().length() - 3;
                        }

                    } else if (firstPos > 2) {
                        // With the cursor above 2 there are at least 3 characters before it, so
                        // the shortest code window of 3 can fit.
                        deleteBeforeCursor(firstPos);

                    } else if (firstPos > 0 && firstPos <= 2) {
                        inputEdit.getEditableText().delete(firstPos - 1,
                                firstPos);
                    }
                } else if (charCount > 0) {
                    if (firstPos == -1) {
                        firstPos = charCount - 1;
                    } else if (firstPos > 0) {
                        inputEdit.getEditableText().delete(firstPos - 1,
                                firstPos);
                    }
                }

            } else {
                // Ids 79 and above have no icon.
                if (id >= 79) {
                    return;
                }

                // Converts the cell id to an icon index by subtracting the delete cells that come
                // before it. For example, id 21 skips one (index 20), id 42 skips two (40) and id
                // 63 skips three (60). Ids 20, 41 and 62 never get here because the delete branch
                // takes them.
                int i = (int) id;

                // Skip the delete key cells that precede this index
                if (i > 61) {
                    i = i - 3;
                } else if (i > 40) {
                    i = i - 2;
                } else if (i >= 20) {
                    i = i - 1;
                }

                // Group 3 has fewer icons than cells, so cells past the end of GROUP3_ICONS are
                // ignored.
                if (mode == 3
                        && i >= ExpressionUtil.GROUP3_ICONS.length) {
                    return;
                }

                int firstPos = inputEdit.getSelectionStart();
                int secondPos = inputEdit.getSelectionEnd();
                // An empty selection gets the image inserted at the cursor. A selected range is
                // replaced by the image.
                if (firstPos == secondPos) {
                    inputEdit.getEditableText().insert(firstPos,
                            ExpressionUtil.buildSpannedImage(activity, i, mode));
                } else {
                    inputEdit.getEditableText().replace(firstPos, secondPos,
                            ExpressionUtil.buildSpannedImage(activity, i, mode));
                }
            }
        }
    };

    /**
     * Tries the windows of length 3, 4, 5 and 6 ending at the cursor and deletes the shortest one
     * ExpressionUtil recognises as a name code. For example, with the cursor at 10 it checks [7,10),
     * [6,10), [5,10) and [4,10). Windows that would start before 0 are skipped. If none matches,
     * only the character before the cursor is removed. The caller only passes positions above 2,
     * so that single delete stays in range.
     */
    private void deleteBeforeCursor(int cursorPos) {
        boolean hitEmoji = false;
        for (int i = 3; i < 7; i++) {
            if (cursorPos - i < 0) {
                continue;
            }
            if (ExpressionUtil.containsNameCode(inputEdit.getEditableText()
                    .subSequence(cursorPos - i, cursorPos).toString())) {
                inputEdit.getEditableText().delete(cursorPos - i, cursorPos);
                hitEmoji = true;
                break;
            }
        }

        if (!hitEmoji) {
            inputEdit.getEditableText().delete(cursorPos - 1, cursorPos);
        }
    }

    /**
     * Keeps the dots and grid contents in step with the pager. Each selected position focuses its
     * own dot, unfocuses only its neighbours and fills that position's grid for the current
     * `mode`.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Positions 0-2 exist in every group and 3 exists in emoji and new. Positions 4-6 come
            // only from the seven-page new group, so those cases use newPages directly.
            switch (arg0) {
                case 0:
                    pageDot0.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_focused));
                    pageDot1.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    if (mode == 0) {
                        pageDot2.setImageDrawable(activity.getResources()
                                .getDrawable(R.drawable.page_point_unfocused));
                        pageDot3.setImageDrawable(activity.getResources()
                                .getDrawable(R.drawable.page_point_unfocused));
                        setupGrid(emojiPages.get(0), mode, 0);
                    } else if (mode == 3) {
                        setupGrid(defaultPages.get(0), mode, 0);
                    } else if (mode == 2) {
                        setupGrid(newPages.get(0), mode, 0);
                    }
                    break;
                case 1:
                    pageDot1.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_focused));
                    pageDot0.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    pageDot2.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    if (mode == 0) {
                        setupGrid(emojiPages.get(1), mode, 1);
                    } else if (mode == 3) {
                        setupGrid(defaultPages.get(1), mode, 1);
                    } else if (mode == 2) {
                        setupGrid(newPages.get(1), mode, 1);
                    }
                    break;
                case 2:
                    pageDot2.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_focused));
                    pageDot1.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    pageDot3.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    if (mode == 0) {
                        setupGrid(emojiPages.get(2), mode, 2);
                    } else if (mode == 3) {
                        setupGrid(defaultPages.get(2), mode, 2);
                    } else {
                        setupGrid(newPages.get(2), mode, 2);
                    }
                    break;
                case 3:
                    pageDot3.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_focused));
                    pageDot2.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    pageDot4.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    if (mode == 0) {
                        setupGrid(emojiPages.get(3), mode, 3);
                    }
                    if (mode == 3) {
                        setupGrid(emojiPages.get(3), mode, 3);
                    }
                    if (mode == 2) {
                        setupGrid(newPages.get(3), mode, 3);
                    }
                    break;
                case 4:
                    pageDot4.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_focused));
                    pageDot3.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    pageDot5.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    // Only newAdapter has more than four pages, so `mode` is 2 here and newPages
                    // is the matching list.
                    setupGrid(newPages.get(4), mode, 4);
                    break;
                case 5:
                    pageDot5.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_focused));
                    pageDot4.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    pageDot6.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    setupGrid(newPages.get(5), mode, 5);
                    break;
                case 6:
                    pageDot6.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_focused));
                    pageDot5.setImageDrawable(activity.getResources()
                            .getDrawable(R.drawable.page_point_unfocused));
                    setupGrid(newPages.get(6), mode, 6);
                    break;
                default:
            }
        }
    }
}

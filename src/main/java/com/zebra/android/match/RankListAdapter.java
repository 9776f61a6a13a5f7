/*
 * Renders a ranking list of RankDetail rows, reusing row views through a holder kept in each
 * view's tag. Each row shows the rank number, name, score and a portrait, drawn bordered for
 * subject type 0, and the first three positions get medal icons. Portrait taps open a user profile
 * or a circle depending on the subject type. Match-button taps are passed to the
 * RankMatchClickListener supplied by the caller.
 */
package com.zebra.android.match;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.session.Navigator;
import app.settings.SettingsApi;

import com.zebra.android.bo.RankDetail;
import com.zebra.android.circle.CircleActivity;
import com.zebra.android.util.ImageDisplayHelper;
import com.zebra.paoyou.R;

import java.util.List;

class RankListAdapter extends BaseAdapter implements View.OnClickListener {

    private final List<RankDetail> rankList;

    private final RankMatchClickListener matchClickListener;

    private final SettingsApi account;

    private final Activity activity;

    /**
     * When 1, the score column is hidden on every row; any other value shows it.
     */
    private int rankType;

    public RankListAdapter(Activity activity, SettingsApi account, List<RankDetail> list,
            int rankType, RankMatchClickListener matchClickListener) {
        this.rankList = list;
        this.account = account;
        this.activity = activity;
        this.rankType = rankType;
        this.matchClickListener = matchClickListener;

    }

    @Override
    public int getCount() {
        return rankList.size();
    }

    @Override
    public Object getItem(int position) {
        return rankList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        RankViewHolder holder = null;
        // A recycled view carries its holder in its tag, so the findViewById lookups run only when
        // a row is first inflated.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_rank, null);
            holder = new RankViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RankViewHolder) convertView.getTag();
        }

        RankDetail item = rankList.get(position);

        //前三名图标处理
        if (position < 3) {
            holder.rankIcon.setVisibility(View.VISIBLE);
            if (position == 0) {
                holder.rankIcon.setImageResource(R.drawable.gold);
            } else if (position == 1) {
                holder.rankIcon.setImageResource(R.drawable.silver);
            } else if (position == 2) {
                holder.rankIcon.setImageResource(R.drawable.copper);
            }
        } else {
            holder.rankIcon.setVisibility(View.INVISIBLE);
        }

        //排名数字处理
        holder.rankView.setText(String.valueOf(item.getRank()));

        // 头像处理
        if (item.getSubjectType() == 0) {
            ImageDisplayHelper.displayBorderedPortrait(activity, holder.portraitView,
                    item.getIconUrl());
        } else {
            ImageDisplayHelper.displayIcon(activity, holder.portraitView, item.getIconUrl());
        }


        if (rankType == 1) {
            holder.scoreLayout.setVisibility(View.GONE);
        } else {
            holder.scoreLayout.setVisibility(View.VISIBLE);
        }

        holder.nameView.setText(item.getName());
        holder.scoreView.setText(String.valueOf(item.getScore()));

        // The row's item is stored as the tag of both clickable views so onClick knows which row
        // was tapped.
        holder.matchButton.setOnClickListener(this);
        holder.matchButton.setTag(item);
        holder.portraitContainer.setOnClickListener(this);
        holder.portraitContainer.setTag(item);
        // Only positions 0 to 19 show the match button and a black name; from position 20 the
        // button is invisible and the name green.
        if (position >= 20) {
            holder.matchButton.setVisibility(View.INVISIBLE);
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.text_color_green));
        } else {
            holder.matchButton.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(activity.getResources().getColor(R.color.text_color_black));
        }
        return convertView;
    }



    @Override
    public void onClick(View v) {
        int id = v.getId();
        // This branch needs a click listener and a RankDetail tag on the view with id iv_portrait;
        // getView sets both.
        if (id == R.id.iv_portrait) {
            RankDetail tag = (RankDetail) v.getTag();
            if (tag.getSubjectType() == 0) {
                Navigator.openUserProfile(activity, account, tag.getObjectId(), tag.getName());
            } else {
                CircleActivity.start(activity, tag.getObjectId());
            }
        } else if (id == R.id.bt_match) {
            RankDetail tag = (RankDetail) v.getTag();
            // A null listener makes match-button taps do nothing.
            if (matchClickListener != null) {
                matchClickListener.onMatchButtonClick(v, tag);
            }
        }

    }

    /**
     * Callback for the match button, given the tapped view and its row's data.
     */
    public interface RankMatchClickListener {
        void onMatchButtonClick(View v, RankDetail tag);
    }

    static class RankViewHolder {
        TextView rankView;
        TextView nameView;
        TextView scoreView;
        View portraitContainer;
        ImageView portraitView;
        ImageView rankIcon;
        Button matchButton;
        LinearLayout scoreLayout;
        LinearLayout container;

        /**
         * The portrait image is looked up inside the portrait container, which is also the view
         * onClick recognises by id.
         */
        public RankViewHolder(View view) {
            rankView = (TextView) view.findViewById(R.id.tv_rank);
            nameView = (TextView) view.findViewById(R.id.tv_rank_name);
            scoreView = (TextView) view.findViewById(R.id.tv_rank_score);
            rankIcon = (ImageView) view.findViewById(R.id.iv_rank);
            portraitContainer = view.findViewById(R.id.iv_portrait);
            portraitView = (ImageView) portraitContainer.findViewById(R.id.iv_icon);
            matchButton = (Button) view.findViewById(R.id.bt_match);
            scoreLayout = (LinearLayout) view.findViewById(R.id.ll_rank_score);
        }
    }

}

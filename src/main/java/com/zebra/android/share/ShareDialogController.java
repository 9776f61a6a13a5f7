/*
 * Builds the two pages of share targets shown in a share dialog, and carries out a share when an
 * entry is tapped. Each constructor stores the share text, link and image inputs, then calls
 * buildShareLists. That method queries installed text and image share apps, filters and orders
 * them, and appends a "SYSTEM" entry. When an article or movement is given, it also puts a "ZEBRA"
 * entry first. It then splits the result into two ShareAppAdapter pages of up to 8 entries each.
 * On click, the adapter routes the entry to Instagram, to a WeChatShare call, to the "ZEBRA"
 * result path or to a plain ACTION_SEND intent. It may report the share through trackShare on a
 * background pool, then calls the close callback; the "ZEBRA" path returns without closing, and
 * the Instagram download defers closing until its task finishes.
 */
package com.zebra.android.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zebra.android.bo.Article;
import com.zebra.android.bo.Movement;
import com.zebra.android.bo.ShareAppInfo;
import com.zebra.android.util.FeeCalculator;
import com.zebra.paoyou.R;

import app.api.LevelApi;
import app.data.session.AccountFlow;
import app.data.session.Language;
import app.data.session.Navigator;
import app.data.session.Session;
import app.http.HttpHelper;
import app.settings.SettingsApi;
import app.task.BaseTask;

import app.concurrent.ThreadPools;

import app.util.BitmapLoader;
import app.util.DigestUtil;
import app.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ShareDialogController
{
    /**
     * Page number that getAdapter accepts for the first page; the second page is matched there as
     * the literal 2.
     */
    public static final int FIRST_PAGE = 1;
    /**
     * Default for the share text fields; every constructor overwrites them with its arguments,
     * which may be null.
     */
    public static final String EMPTY_TEXT = "";
    /**
     * These values are written into PACKAGE_ORDER by AppOrderComparator's constructor; compare
     * itself orders by package name and the whitelist, not by these values.
     */
    private static final String ID_FACEBOOK = "1001";
    private static final String ID_TWITTER = "1002";
    private static final String ID_MMS = "1003";
    private static final String ID_QZONE = "1005";
    private static final String ID_WECHAT = "1006";
    private static final String ID_QQ = "1007";
    private static final String ID_WEIBO = "1008";
    /**
     * Package names compared against ShareAppInfo.getPackageName() when grouping, choosing icons
     * and picking the tracking source name.
     */
    public static final String PACKAGE_MMS = "com.android.mms";
    public static final String PACKAGE_CONTACTS = "com.android.contacts";
    public static final String PACKAGE_FACEBOOK = "com.facebook.katana";
    public static final String PACKAGE_TWITTER = "com.twitter.android";
    public static final String PACKAGE_WECHAT = "com.tencent.mm";
    public static final String PACKAGE_QQ = "com.tencent.mobileqq";
    public static final String PACKAGE_QZONE = "com.qzone";
    public static final String PACKAGE_WEIBO = "com.sina.weibo";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_INSTAGRAM = "com.instagram.android";
    public static final String PACKAGE_SNAPCHAT = "com.snapchat.android";
    public static final String PACKAGE_EMAIL = "com.android.email";
    /**
     * Static and shared by all instances. It is refilled with the same keys and values every time
     * an AppOrderComparator is built, so repeated construction leaves its contents unchanged.
     */
    public static Map<String, String> PACKAGE_ORDER = new HashMap<String, String>();

    /**
     * Used for resources, for starting intents and as the context for session lookup and share
     * reporting.
     */
    private Activity hostActivity;
    /**
     * Only its nullness is used here: when non-null, buildShareLists adds the "ZEBRA" entry.
     */
    private Article article;
    /**
     * When non-null, it adds the "ZEBRA" entry and makes reportShare send its activity id.
     */
    private Movement movement;
    /**
     * Mutable after construction. A click on a non-WeChat entry with an empty title moves the
     * content here and clears shareContent. The WeChat friend path copies the content in when the
     * title is null. Later clicks see the changed values.
     */
    private String shareTitle = EMPTY_TEXT;
    private String shareContent = EMPTY_TEXT;
    private String shareUrl = EMPTY_TEXT;
    /**
     * Source for the WeChat thumbnail and the Instagram image. For Instagram it is downloaded, and
     * the digest of this string names the cached file.
     */
    private String imagePath = EMPTY_TEXT;
    /**
     * Built once by buildShareLists and handed out by getAdapter.
     */
    private ShareAppAdapter firstPageAdapter;
    private ShareAppAdapter secondPageAdapter;
    /**
     * May be null; each close call checks it first.
     */
    private ShareCloseListener callback;
    /**
     * Captured at construction; the "ZEBRA" entry checks login against it, while trackShare looks
     * the session up again.
     */
    private SettingsApi session;
    /**
     * Used for Instagram only when imagePath is empty.
     */
    private Uri imageUri;
    /**
     * When true, buildShareLists skips the image-share query, so no Instagram entry is offered.
     */
    private boolean skipInstagram;
    /**
     * Gates share reporting; it is checked inside trackShare and again before the per-package
     * tracking in onClick.
     */
    private boolean trackEnabled;

    /**
     * Movement variant: the non-null movement adds the "ZEBRA" entry and makes reports carry its
     * activity id. buildShareLists must run last because it reads skipInstagram, movement and
     * article.
     */
    public ShareDialogController(Activity activity, Movement movement, String title,
                                 String content, String url, String imagePath, Uri imageUri,
                                 boolean skipInstagram, boolean trackEnabled, ShareCloseListener callback)
    {
        this.hostActivity = activity;
        this.movement = movement;
        this.shareTitle = title;
        this.shareContent = content;
        this.shareUrl = url;
        this.imagePath = imagePath;
        this.callback = callback;
        this.imageUri = imageUri;
        this.skipInstagram = skipInstagram;
        this.trackEnabled = trackEnabled;
        session = Navigator.getSession(activity);
        buildShareLists();
    }

    /**
     * Variant with neither article nor movement, so the list has no "ZEBRA" entry and reports use
     * the general share call.
     */
    public ShareDialogController(Activity activity, String title,
                                 String content, String url, String imagePath, Uri imageUri,
                                 boolean skipInstagram, boolean trackEnabled, ShareCloseListener callback)
    {
        this.hostActivity = activity;
        this.shareTitle = title;
        this.shareContent = content;
        this.shareUrl = url;
        this.imagePath = imagePath;
        this.callback = callback;
        this.imageUri = imageUri;
        this.skipInstagram = skipInstagram;
        this.trackEnabled = trackEnabled;
        session = Navigator.getSession(activity);
        buildShareLists();
    }

    /**
     * Article variant: the non-null article adds the "ZEBRA" entry. Reports still use the general
     * call because movement stays null.
     */
    public ShareDialogController(Activity activity, Article article, String title,
                                 String content, String url, String imagePath, Uri imageUri,
                                 boolean skipInstagram, boolean trackEnabled, ShareCloseListener callback)
    {
        this.hostActivity = activity;
        this.article = article;
        this.shareTitle = title;
        this.shareContent = content;
        this.shareUrl = url;
        this.imagePath = imagePath;
        this.callback = callback;
        this.imageUri = imageUri;
        this.skipInstagram = skipInstagram;
        this.trackEnabled = trackEnabled;
        session = Navigator.getSession(activity);
        buildShareLists();
    }

    /**
     * Returns the adapter for page 1 or 2, and null for any other page number.
     */
    public ShareAppAdapter getAdapter(int page)
    {
        ShareAppAdapter adapter = null;
        switch (page)
        {
            case FIRST_PAGE:
                adapter = firstPageAdapter;
                break;
            case 2:
                adapter = secondPageAdapter;
                break;
        }
        return adapter;
    }

    /**
     * 收集可分享的应用，排序后按每页 8 个分成两页
     */
    private void buildShareLists()
    {
        // Sorts each installed text-share app into one of three lists, and an app that matches no
        // branch is left out. For example, an email app is dropped unless its label equals the mms
        // string. A QQ entry without the send-to-friend label is also dropped.
        List<ShareAppInfo> packageList = FeeCalculator.getTextShareApps(hostActivity);

        List<ShareAppInfo> globalList = new ArrayList<ShareAppInfo>();
        List<ShareAppInfo> chinaList = new ArrayList<ShareAppInfo>();
        List<ShareAppInfo> allList = new ArrayList<ShareAppInfo>();
        for (int i = 0; i < packageList.size(); i++)
        {
            // The QQ send-to-friend entry is copied into a new ShareAppInfo relabelled with
            // R.string.qq, keeping its icon, package, launcher and level. getView later matches
            // that label to pick the QQ icon.
            if (packageList.get(i).getPackageName().equals(PACKAGE_QQ) && packageList.get(i).getLabel().equals(hostActivity.getString(R.string.tencent_send_friend)))
            {
                ShareAppInfo appInfo = new ShareAppInfo();
                appInfo.setLabel(hostActivity.getString(R.string.qq));
                appInfo.setIcon(packageList.get(i).getIcon());
                appInfo.setPackageName(packageList.get(i).getPackageName());
                appInfo.setLauncherName(packageList.get(i).getLauncherName());
                appInfo.setLevel(packageList.get(i).getLevel());
                globalList.add(appInfo);
            }
            else if (packageList.get(i).getPackageName().equals(PACKAGE_MMS) || packageList.get(i).getPackageName().equals(PACKAGE_CONTACTS) || packageList.get(i).getLabel().equals(hostActivity.getString(R.string.mms)))
            {
                // Messaging entries, matched by package or by the mms label, go straight into
                // allList, so they come before both sorted groups in the final order.
                allList.add(packageList.get(i));
            }
            else if ((packageList.get(i).getPackageName().equals(PACKAGE_WECHAT) && !packageList.get(i).getLabel().equals(hostActivity.getString(R.string.wechat_scene_favorite))) || packageList.get(i).getPackageName().equals(PACKAGE_WEIBO))
            {
                // WeChat targets other than favorites, plus Weibo, form globalList; the WeChat
                // favorites target is therefore never offered in these pages.
                globalList.add(packageList.get(i));
            }
            else if ((packageList.get(i).getPackageName().equals(PACKAGE_TWITTER) && packageList.get(i).getLabel().equals(hostActivity.getString(R.string.twitter))) || packageList.get(i).getPackageName().equals(PACKAGE_FACEBOOK) || packageList.get(i).getPackageName().equals(PACKAGE_WHATSAPP) || packageList.get(i).getPackageName().equals(PACKAGE_SNAPCHAT))
            {
                // Twitter counts only when its label equals R.string.twitter; its other share
                // targets fall through and are dropped.
                chinaList.add(packageList.get(i));
            }
        }
        // Instagram comes from the image-share query, not the text one. Only the first matching
        // entry is added, and it goes into chinaList.
        if (!skipInstagram)
        {
            List<ShareAppInfo> shareAppList = FeeCalculator.getImageShareApps(hostActivity);
            for (int i = 0; i < shareAppList.size(); i++)
            {
                if (shareAppList.get(i).getPackageName().equals(PACKAGE_INSTAGRAM))
                {
                    chinaList.add(shareAppList.get(i));
                    break;
                }
            }
        }
        // AppOrderComparator returns -1 when the left app is Facebook, Twitter, WeChat, QQ or
        // Weibo and the right app is not a messaging package, and 0 otherwise. Each group is
        // sorted on its own with it.
        Collections.sort(globalList, new AppOrderComparator());
        Collections.sort(chinaList, new AppOrderComparator());
        // For TW and EN, the chinaList group follows the messaging entries; any other language
        // puts the globalList group first. Example with EN and MMS, WeChat and Facebook installed,
        // and no article or movement: [MMS, Facebook, WeChat, SYSTEM].
        if (Language.fromContext(hostActivity) == Language.TW
                || Language.fromContext(hostActivity) == Language.EN)
        {
            allList.addAll(chinaList);
            allList.addAll(globalList);
        }
        else
        {
            allList.addAll(globalList);
            allList.addAll(chinaList);
        }
        // The "SYSTEM" entry always goes last and has no launcher name; onClick sends it as an
        // intent without a component.
        ShareAppInfo systemShare = new ShareAppInfo();
        systemShare.setLabel(hostActivity.getString(R.string.system_share_label));
        systemShare
                .setIcon(hostActivity.getResources().getDrawable(R.drawable.bt_system_share));
        systemShare.setPackageName("SYSTEM");
        allList.add(systemShare);
        // Inserted at index 0, so it leads the first page and pushes every other entry back by
        // one.
        if (movement != null || article != null)
        {
            ShareAppInfo zebraShare = new ShareAppInfo();
            zebraShare.setLabel(hostActivity.getString(R.string.app_name));
            zebraShare.setIcon(hostActivity.getResources().getDrawable(R.drawable.bt_zebra_movement_share));
            zebraShare.setPackageName("ZEBRA");
            allList.add(0, zebraShare);
        }
        // Each page holds up to 8 entries. With 11 entries, the first page gets indexes 0 to 7 and
        // the second gets 8 to 10. Any entry past index 15 appears on neither page.
        List<ShareAppInfo> firstPage = new ArrayList<ShareAppInfo>();
        List<ShareAppInfo> secondPage = new ArrayList<ShareAppInfo>();
        copyPage(firstPage, allList, 0);
        copyPage(secondPage, allList, 1);
        firstPageAdapter = new ShareAppAdapter(firstPage);
        secondPageAdapter = new ShareAppAdapter(secondPage);
    }

    /**
     * Copies up to 8 entries starting at page * 8, stopping at the end of source, so a short or
     * empty source gives a short or empty page.
     */
    private void copyPage(List<ShareAppInfo> target, List<ShareAppInfo> source, int page)
    {
        int startIndex = page * 8;
        for (int j = 0; j < 8 && j + startIndex < source.size(); j++) target.add(source.get(j + startIndex));
    }

    /**
     * Sends the image at uri to Instagram through an explicit component and setPackage. The
     * caption is shareContent followed directly by shareUrl, with no separator. The activity is
     * started before trackShare reports under the given source name.
     */
    private void shareToInstagram(ShareAppInfo shareAppInfo, Uri uri, String source)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(shareAppInfo.getPackageName(), shareAppInfo
                .getLauncherName()));
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_TEXT, shareContent + shareUrl);
        // setFlags replaces any earlier flags, leaving NEW_TASK alone.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.instagram.android");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        hostActivity.startActivity(intent);
        trackShare(source);
    }

    /**
     * Reports only when tracking is on and a user is logged in. The user id is read on the calling
     * thread and passed to reportShare.
     */
    private void trackShare(String source)
    {
        if(trackEnabled && Session.isLoggedIn(hostActivity))
        {
            String userId = Session.getUserId(Navigator.getSession(hostActivity));
            reportShare(userId, source);
        }
    }

    /**
     * Runs the report on ThreadPools so the click handler does not wait for it. With a movement,
     * the report carries its activity id; otherwise the general share report is used.
     */
    private void reportShare(final String userId, final String source)
    {
        ThreadPools.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if(movement != null)
                {
                    LevelApi.reportActivityShareSuccess(hostActivity, userId, source, movement.getActivityId());
                }
                else
                {
                    LevelApi.reportShareSuccess(hostActivity, userId, source);
                }
            }
        });
    }

    /**
     * Scales to exactly 99 by 99 pixels with filtering, ignoring aspect ratio. For example, a 200
     * by 100 bitmap gets factors 0.495 and 0.99 and comes out 99 by 99. It is used for WeChat
     * thumbnails.
     */
    private Bitmap scaleBitmap(Bitmap bitmap)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newSize = 99;
        int scaleWidth = newSize;
        int scaleHeight = newSize;
        Matrix matrix = new Matrix();
        matrix.postScale((float) scaleWidth / (float) width, (float) scaleHeight / (float) height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    /**
     * One adapter per page. It renders entries and is also the click listener for every row it
     * binds, reading the entry back from the row's keyed tag.
     */
    class ShareAppAdapter extends BaseAdapter implements View.OnClickListener
    {
        /**
         * The page slice built by copyPage; this adapter does not modify it.
         */
        List<ShareAppInfo> items;

        public ShareAppAdapter(List<ShareAppInfo> items)
        {
            this.items = items;
        }

        @Override
        public int getCount()
        {
            // A null list counts as empty.
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        /**
         * Reuses convertView and its ViewHolder when one is passed in. The app's own icon and
         * label are set first, then only the first matching rule below swaps in a bundled icon and
         * sometimes a bundled label. Entries that match no rule keep the app's own icon and label.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder vh = null;
            if (convertView == null)
            {
                convertView = View.inflate(hostActivity, R.layout.item_share_app, null);
                vh = new ViewHolder();
                vh.icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
                vh.label = (TextView) convertView.findViewById(R.id.tv_app_name);
                convertView.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) convertView.getTag();
            }
            ShareAppInfo shareAppInfo = items.get(position);
            vh.icon.setImageDrawable(shareAppInfo.getIcon());
            vh.label.setText(shareAppInfo.getLabel());
            // 按包名和标签替换图标与显示文字
            if (shareAppInfo.getPackageName().equals(PACKAGE_INSTAGRAM))
            {
                // Instagram is matched by package only, so its label stays the app's own.
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_instagram_share));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_WECHAT)
                    && shareAppInfo.getLabel().equals(hostActivity.getString(R.string.wechat_scene_favorite)))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_wechat_favorites_share));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_WECHAT)
                    && shareAppInfo.getLabel().equals(hostActivity.getString(R.string.wechat_moment)))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_wechat_moment_share));
                vh.label.setText(hostActivity.getString(R.string.wechat_moment_share_label));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_WECHAT)
                    && shareAppInfo.getLabel().equals(hostActivity.getString(R.string.wechat_send_friend)))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_wechat_share));
                vh.label.setText(hostActivity.getString(R.string.wechat_share_name));
            }
            else if (shareAppInfo.getLabel().equals(hostActivity.getString(R.string.qq)))
            {
                // Matched by label, which buildShareLists sets to R.string.qq on the copied QQ
                // entry.
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_qq_share));
            }
            else if (shareAppInfo.getLabel().equals(hostActivity.getString(R.string.qZone)))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_qzone_share));
                vh.label.setText(hostActivity.getString(R.string.qZone_share_label));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_WEIBO))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_sina_weibo_share));
                vh.label.setText(hostActivity.getString(R.string.sina_weibo_share_label));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_MMS) || shareAppInfo.getPackageName().equals(PACKAGE_CONTACTS) || shareAppInfo.getLabel().equals(hostActivity.getString(R.string.mms)))
            {
                // Uses the same test as the messaging branch in buildShareLists, so entries placed
                // in allList there get this icon and label.
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_mms_share));
                vh.label.setText(hostActivity.getString(R.string.mms_share_label));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_TWITTER))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_twitter_share));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_FACEBOOK))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_facebook_share));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_SNAPCHAT))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_snapchat_share));
            }
            else if (shareAppInfo.getPackageName().equals(PACKAGE_WHATSAPP))
            {
                vh.icon.setImageDrawable(hostActivity.getResources().getDrawable(R.drawable.bt_whatsapp_share));
            }
            // The keyed tag holds the entry, separate from the plain tag that holds the
            // ViewHolder, and onClick reads it with the same key. It is reset on every bind
            // because a recycled row shows a different entry.
            convertView.setTag(R.id.iv_app_icon, shareAppInfo);
            convertView.setOnClickListener(this);
            return convertView;
        }

        @Override
        public void onClick(View v)
        {
            // Instagram needs an image source and is handled first. WeChat entries are dispatched
            // by label. Any other entry is either the "ZEBRA" result path or a text ACTION_SEND
            // intent.
            ShareAppInfo shareAppInfo = (ShareAppInfo) v.getTag(R.id.iv_app_icon);
            if (shareAppInfo.getPackageName().equals(PACKAGE_INSTAGRAM))
            {
                // First case: there is no path but a ready Uri, so that Uri is shared directly and
                // the dialog is closed.
                if ((TextUtils.isEmpty(imagePath)) && imageUri != null)
                {
                    shareToInstagram(shareAppInfo, imageUri, "instagram");
                    if (callback != null)
                    {
                        callback.close();
                    }
                }
                else if (imagePath != null)
                {
                    // Second case: the image is stored in the "image" directory under a name taken
                    // from the digest of imagePath. An existing file is reused, so the same path
                    // is downloaded only once while the file remains.
                    String url = imagePath;
                    String instagramPhotoPath = StorageUtil.getDirPath(hostActivity, "image") + File.separator + DigestUtil.digest(imagePath);
                    File f = new File(instagramPhotoPath);
                    if (f.exists())
                    {
                        shareToInstagram(shareAppInfo, Uri.fromFile(f), "instagram");
                        if (callback != null)
                        {
                            callback.close();
                        }
                    }
                    else
                    {
                        // The task shares and closes the dialog in onPostExecute, so the dialog
                        // stays open until the download ends.
                        InstagramImageTask task = new InstagramImageTask(hostActivity, shareAppInfo, url, instagramPhotoPath);
                        task.executeTask(new Void[0]);
                    }
                }
                else
                {
                    // Third case, when imagePath is null: shares a Uri built from the app's own
                    // package name instead of an image file.
                    Uri uri = Uri.parse("android.resource://" + hostActivity.getPackageName() + "");
                    shareToInstagram(shareAppInfo, uri, "instagram");
                    if (callback != null)
                    {
                        callback.close();
                    }
                }
            }
            else
            {
                if (shareAppInfo.getPackageName().equals(PACKAGE_WECHAT))
                {
                    // Each WeChat target is chosen by label. A WeChat entry that matches none of
                    // the three does nothing, but the dialog is still closed below.
                    if (shareAppInfo.getLabel().equals(hostActivity.getString(R.string.wechat_moment)))
                    {
                        // With an image path, loading, scaling and the share call all run on
                        // ThreadPools. Without a path, or when loading returns null, the bundled
                        // share_logo is used instead.
                        if (!TextUtils.isEmpty(imagePath))
                        {
                            ThreadPools.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Bitmap bitmap = BitmapLoader.loadBitmap(imagePath);
                                    if (bitmap != null)
                                    {
                                        bitmap = scaleBitmap(bitmap);
                                        WeChatShare.shareWebpageToTimeline(hostActivity, shareTitle, shareContent, shareUrl, bitmap);
                                    }
                                    else
                                    {
                                        WeChatShare.shareWebpageToTimeline(hostActivity, shareTitle, shareContent, shareUrl, R.drawable.share_logo);
                                    }
                                }
                            });
                        }
                        else
                        {
                            WeChatShare.shareWebpageToTimeline(hostActivity, shareTitle, shareContent, shareUrl, R.drawable.share_logo);
                        }
                        // Reported right after the share is started or scheduled, not after it
                        // completes.
                        trackShare("moments");
                    }
                    else if (shareAppInfo.getLabel().equals(hostActivity.getString(R.string.wechat_send_friend)) || "WeChat".equals(shareAppInfo.getLabel()))
                    {
                        // A null title is replaced by the content so the friend share has a title,
                        // and the field change stays for later clicks.
                        if (shareTitle == null)
                        {
                            shareTitle = shareContent;
                        }
                        if (!TextUtils.isEmpty(imagePath))
                        {
                            ThreadPools.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Bitmap bitmap = BitmapLoader.loadBitmap(imagePath);
                                    if (bitmap != null)
                                    {
                                        bitmap = scaleBitmap(bitmap);
                                        WeChatShare.shareWebpageToFriend(hostActivity, shareTitle, shareContent, shareUrl, bitmap);
                                    }
                                    else
                                    {
                                        WeChatShare.shareWebpageToFriend(hostActivity, shareTitle, shareContent, shareUrl, R.drawable.share_logo);
                                    }
                                }
                            });
                        }
                        else
                        {
                            WeChatShare.shareWebpageToFriend(hostActivity, shareTitle, shareContent, shareUrl, R.drawable.share_logo);
                        }
                        trackShare("wechat");
                    }
                    else if (shareAppInfo.getLabel().equals(hostActivity.getString(R.string.wechat_scene_favorite)) || ("WeChat Favorites".equals(shareAppInfo.getLabel())))
                    {
                        // Favorites always use the bundled logo, even when an image path is set.
                        WeChatShare.shareWebpageToFavorite(hostActivity, shareTitle, shareContent, shareUrl,
                                R.drawable.share_logo);
                        trackShare("wechatfavorites");
                    }
                }
                else
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // An empty title takes the content and the content is cleared, so the text
                    // below becomes content plus url without repeating the content. The change
                    // persists for later clicks.
                    if (TextUtils.isEmpty(shareTitle))
                    {
                        shareTitle = shareContent;
                        shareContent = "";
                    }
                    // The "ZEBRA" entry starts no intent. A logged-in user ends the host activity
                    // with RESULT_OK for its caller to act on; otherwise a login prompt is shown.
                    // Either way it returns before the close callback.
                    if ("ZEBRA".equals(shareAppInfo.getPackageName()))
                    {
                        if (Session.isLoggedIn(session))
                        {
                            hostActivity.setResult(Activity.RESULT_OK);
                            hostActivity.finish();
                            trackShare("banma");
                        }
                        else
                        {
                            AccountFlow.promptLogin(hostActivity);
                        }
                        return;
                    }
                    // The "SYSTEM" intent is left implicit so the platform chooses the receiving
                    // app; every other entry targets its own package and launcher activity.
                    if (!"SYSTEM".equals(shareAppInfo.getPackageName()))
                    {
                        intent.setComponent(new ComponentName(shareAppInfo.getPackageName(), shareAppInfo.getLauncherName()));
                    }
                    intent.setType("text/plain");
                    // The title is followed directly by the url with no separator, so any spacing
                    // must already be in the title.
                    intent.putExtra(Intent.EXTRA_TEXT, shareTitle + shareUrl);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    hostActivity.startActivity(intent);
                    // Only the packages listed here are reported. Others, such as "SYSTEM" or QQ,
                    // start the intent without a report, and MMS and contacts both report as sms.
                    if(trackEnabled)
                    {
                        if (shareAppInfo.getPackageName().equals(PACKAGE_MMS))
                        {
                            trackShare("sms");
                        }
                        else if (shareAppInfo.getPackageName().equals(PACKAGE_WECHAT))
                        {
                            trackShare("wechat");
                        }
                        else if (shareAppInfo.getPackageName().equals(PACKAGE_WEIBO))
                        {
                            trackShare("sina");
                        }
                        else if (shareAppInfo.getPackageName().equals(PACKAGE_CONTACTS))
                        {
                            trackShare("sms");
                        }
                        else if (shareAppInfo.getPackageName().equals(PACKAGE_TWITTER))
                        {
                            trackShare("twitter");
                        }
                        else if (shareAppInfo.getPackageName().equals(PACKAGE_FACEBOOK))
                        {
                            trackShare("facebook");
                        }
                        else if (shareAppInfo.getPackageName().equals(PACKAGE_WHATSAPP))
                        {
                            trackShare("whatsapp");
                        }
                        else if (shareAppInfo.getPackageName().equals(PACKAGE_SNAPCHAT))
                        {
                            trackShare("snapchat");
                        }
                    }
                }
                // Reached after every WeChat and intent path; the Instagram branch closes on its
                // own, and the "ZEBRA" path has already returned.
                if (callback != null)
                {
                    callback.close();
                }
            }
        }

        /**
         * Holds the row's views so a recycled row skips findViewById.
         */
        class ViewHolder
        {
            ImageView icon;
            TextView label;
        }
    }

    /**
     * Raw Comparator used to order each app group in buildShareLists.
     */
    class AppOrderComparator implements Comparator
    {
        /**
         * Messaging packages that block the -1 result when they are the right-hand app.
         */
        private final List<String> packageWhitelist = new ArrayList<String>();

        /**
         * Each construction also writes the same seven pairs into the static PACKAGE_ORDER.
         */
        public AppOrderComparator()
        {
            packageWhitelist.add(PACKAGE_MMS);
            packageWhitelist.add(PACKAGE_CONTACTS);
            PACKAGE_ORDER.put(PACKAGE_WECHAT, ID_WECHAT);
            PACKAGE_ORDER.put(PACKAGE_MMS, ID_MMS);
            PACKAGE_ORDER.put(PACKAGE_FACEBOOK, ID_FACEBOOK);
            PACKAGE_ORDER.put(PACKAGE_WEIBO, ID_WEIBO);
            PACKAGE_ORDER.put(PACKAGE_QZONE, ID_QZONE);
            PACKAGE_ORDER.put(PACKAGE_TWITTER, ID_TWITTER);
            PACKAGE_ORDER.put(PACKAGE_QQ, ID_QQ);
        }

        @Override
        public int compare(Object obj1, Object obj2)
        {
            // Casts without checks, so any list sorted with this comparator must hold only
            // ShareAppInfo.
            ShareAppInfo shareAppInfo1 = (ShareAppInfo) obj1;
            ShareAppInfo shareAppInfo2 = (ShareAppInfo) obj2;
            return compareByGroup(shareAppInfo1, shareAppInfo2);
        }

        /** 前者是下列应用且后者不是短信或联系人时返回 -1，否则返回 0 */
        public int compareByGroup(ShareAppInfo shareAppInfo1, ShareAppInfo shareAppInfo2)
        {
            // Example: (Facebook, WhatsApp) gives -1 and (WhatsApp, Facebook) gives 0. (Facebook,
            // MMS) also gives 0, because MMS is in the whitelist.
            return ((shareAppInfo1.getPackageName().equals(PACKAGE_FACEBOOK) && !packageWhitelist.contains(shareAppInfo2.getPackageName()))
                    || (shareAppInfo1.getPackageName().equals(PACKAGE_TWITTER) && !packageWhitelist.contains(shareAppInfo2.getPackageName()))
                    || (shareAppInfo1.getPackageName().equals(PACKAGE_WECHAT) && !packageWhitelist.contains(shareAppInfo2.getPackageName()))
                    || (shareAppInfo1.getPackageName().equals(PACKAGE_QQ) && !packageWhitelist.contains(shareAppInfo2.getPackageName()))
                    || (shareAppInfo1.getPackageName().equals(PACKAGE_WEIBO) && !packageWhitelist.contains(shareAppInfo2.getPackageName()))) ? -1 : 0;
        }
    }

    /**
     * Downloads the Instagram image to its cache file in the background, then shares it and closes
     * the dialog.
     */
    private class InstagramImageTask extends BaseTask<Void, Void, String>
    {
        private final Activity activity;
        private final ShareAppInfo shareAppInfo;
        private final String urlString;
        private final String path;

        public InstagramImageTask(Activity activity, ShareAppInfo shareAppInfo, String urlString, String path)
        {
            super(activity);
            this.activity = activity;
            this.shareAppInfo = shareAppInfo;
            this.urlString = urlString;
            this.path = path;
        }

        /** 下载图片到本地路径，成功时返回该路径，否则返回 null */
        protected String downloadImage(Void... params)
        {
            try
            {
                // Only a positive result from downloadFile counts as success; zero, a negative
                // value or an IOException gives null.
                if (HttpHelper.downloadFile(urlString, path) > 0)
                {
                    return path;
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 下载成功后分享到 Instagram，然后关闭分享界面
         */
        protected void shareWhenReady(String path)
        {
            // Keeps BaseTask's own post-execute step and runs it before the share.
            super.onPostExecute(path);
            if (path != null)
            {
                Uri uri = Uri.fromFile(new File(path));
                shareToInstagram(shareAppInfo, uri, "instagram");
            }
            // Closes even when the download failed; nothing is shared in that case.
            if (callback != null)
            {
                callback.close();
            }
        }

        @Override
        protected String doInBackground(Void... params)
        {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            shareWhenReady(result);
        }
    }
}

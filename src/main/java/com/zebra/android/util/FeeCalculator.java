/*
 * Static helpers that read device, process, package, screen and media-store facts through Android
 * system services, plus share-target lookup, a contacts change check and lenient string-to-int
 * parsing. The class keeps no state of its own. The contacts check keeps its row count and digest
 * in AppPrefs between calls, so each call compares against what the previous call stored. The text
 * and image share lookups both build one ACTION_SEND query through a shared private helper.
 * Several methods catch failures and return a default (empty string, 0, 1, null or false) instead
 * of throwing.
 */
package com.zebra.android.util;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.WindowManager;

import com.zebra.android.bo.ShareAppInfo;
import app.settings.AppPrefs;
import app.util.ContactProvider;
import app.util.DigestUtil;
import app.util.ToastUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class FeeCalculator {
	/**
	 * Private because there is no instance state; every member is used statically.
	 */
	private FeeCalculator() {
		super();
	}
	
	/**
	 * 获得可用的内存
	 */
    public static int getMemoryClass2(Context context) {
        // Returns the per-app heap class the ActivityManager reports, in megabytes; the service
        // lookup is made on context, so it must be non-null.
        return ((ActivityManager)context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();
    }


    public static int getProcessId() {
    	return Process.myPid();
    }
    
    public static String getProcessName(Context context) {
    	// Empty string is returned for a null context or when no running process entry carries
    	// this process's pid.
    	String processName = "";
    	
    	if(context != null) {
    		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    		// Compares each running process entry with Process.myPid() and takes the name of the
    		// first match.
    		for(ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
    			if(appProcess.pid == getProcessId()) {
    				processName = appProcess.processName;
    				break;
    			}
    		}
    	}
    
    	return processName;
    } 
    
    /**
     * SDCard是否挂载
     */
    public static boolean isExternalStorageMounted() {
    	// Only the fully mounted state counts; a read-only mount or a removed card yields false.
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * 得到设备型号
     */
    public static String getDeviceModel() {
    	return android.os.Build.MODEL;
    }
    
    /**
     * 得到系统版本
     */
    public static String getOsVersion() {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    /**
     * 应用程序版本号的标识
     */
    public static int getVersionCode(Context context) {
    	// Falls back to 1 when the package manager cannot find this package.
    	int versionCode = 1;
		try {
			String pkName = context.getPackageName();
			versionCode = context.getPackageManager().getPackageInfo(pkName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
    	
    	return versionCode;
    }
    
    /**
     * 应用程序版本名称
     */
    public static String getVersionName(Context context) {
    	// Falls back to an empty string when the package lookup fails.
    	String versionName = "";
    	
		try {
			String pkName = context.getPackageName();
			versionName = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

    	return versionName;
    }
    
    /**
     * 判断应用程序是否处于前端
     */
    public static boolean isAppForeground(Context context) {
    	// False for a null context.
    	boolean	result = false;
    	
    	if(context == null) {
    		return result;
    	}
    	
        String pkName = context.getPackageName();
        ActivityManager acm = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the most recent task. The app counts as foreground only when both its top
        // and its base activity belong to this package, so one of its activities running on top of
        // another app's task gives false.
        List<ActivityManager.RunningTaskInfo> taskInfo = acm.getRunningTasks(1);
        if(taskInfo != null && taskInfo.size() > 0) {
	        String topName = taskInfo.get(0).topActivity.getPackageName();
	        String baseName = taskInfo.get(0).baseActivity.getPackageName();
	        if(topName.equals(pkName) && baseName.equals(pkName)) {
	        	result = true;
	        }
        }
        
        return result;
    }
    
    /**
     * 屏幕密度
     */
    public static int getDensityDpi(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		// Reads densityDpi from the resources' display metrics, e.g. 320 on a screen whose density
		// factor is 2.0.
		return context.getResources().getDisplayMetrics().densityDpi;
    }
    
    /**
     * 屏幕绝对密度
     */
    public static float getDensity(Context context) {
		// Scale factor relative to a 160 dpi baseline, so 1.5 at 240 dpi.
		return context.getResources().getDisplayMetrics().density;
    }
    
    /**
     * 得到当前系统的图片存储路径
     */
    public static String getImageStoragePath(Context context){
    	// Null is returned for a null context, when the media store yields no file path, or on any
    	// exception.
    	String path = null;
        if (context != null) { 
            try {  
                ContentResolver cr = context.getContentResolver();

                String title = "title";  
                String description = "description";  
                String mimeTypes = "image/jpeg";
                ContentValues args = new ContentValues();  
                args.put(MediaStore.Images.Media.TITLE, title);  
                args.put(MediaStore.Images.Media.DESCRIPTION, description);  
                args.put(MediaStore.Images.Media.MIME_TYPE,mimeTypes);  
                // Inserts a placeholder JPEG row into external images only to learn where the
                // media store would put a new image; the row is deleted again below.
                Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, args);  
                // Reads the DATA column, which holds the file path assigned to the inserted row.
                Cursor imageCursor = MediaStore.Images.Media.query(cr,uri,new String[]{MediaStore.Images.ImageColumns.DATA});  
                String str = null;  
                if (imageCursor != null && imageCursor.moveToFirst()) {  
                    int columnIndex = imageCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);  
                    str = imageCursor.getString(columnIndex);  
                    try {
						imageCursor.close();
					} catch(Exception e) {
					}
                    imageCursor = null;  
                }

                // Deletes the placeholder row whether or not a path was found, so no empty image
                // entry stays in the media store.
                cr.delete(uri, null, null);
                
                if(!TextUtils.isEmpty(str)) {
                	// Keeps the directory part via FileProviderHelper.getParentPath and creates it
                	// when absent before returning it.
                	String parentPath = FileProviderHelper.getParentPath(str);
                	File parent = new File(parentPath);
                	if(!parent.exists()) {
                		parent.mkdirs();
                	}
                	path = parentPath;
                }
            } catch (Exception e) {  
                e.printStackTrace();  
            }
        }  
        
        return path;
    }
    
    public static Menu createMenuBuilder(Context context) {  
        Menu menuBuilder = null;  
        // Builds the framework's internal menu class by reflection through its Context
        // constructor; any lookup, access or instantiation failure yields null.
        String cls = "com.android.internal.view.menu.MenuBuilder";  
        try {  
            Class<?> clazz = Class.forName(cls);  
            Constructor<?> constructor = clazz.getConstructor(Context.class);  
            menuBuilder = (Menu) constructor.newInstance(context);  
        } catch (Exception ignored) {
        }  
  
        return menuBuilder;  
    }  
	
	public static boolean canResolveIntent(final Context context, final Intent intent) {  
		// True when at least one activity accepts the intent as a default-category match.
		List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		return list.size() > 0;
	}
	
    /**
     * 返回设备的电话号码
     */
    public static String getPhoneNumber(Context context) {
    	// Empty string for a null context, when ToastUtil.hasPermission denies READ_PHONE_STATE,
    	// when the lookup throws, or when the telephony service has no number.
    	String number = "";
    	
    	if(context == null) {
    		return number;
    	}
    	
    	if(ToastUtil.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
	        TelephonyManager mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	        try {
	            number = mTelephonyManager.getLine1Number();
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	        if(number == null) {
	        	number = "";
	        }
    	}
        return number;  
    }
    
    /**
     * 当前屏幕宽度
     */
    public static int getScreenWidth(Context context) {
    	// Zero for a null context.
    	int screenWidth = 0;
        if(context != null) {
    		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    		Display display = wm.getDefaultDisplay();
	        Point displaySize = new Point();
	        try {
		        // Calls Display.getSize through reflection and falls back to the older getWidth if
		        // that call fails.
		        Method getSize = Display.class.getMethod("getSize", new Class[]{Point.class});
		        getSize.invoke(display, displaySize);
		        screenWidth = displaySize.x;
	        } catch(Exception e) {
	    		screenWidth = display.getWidth();
	        }
        } 

        return screenWidth;
    } 

	/***
	 * 需要文本分享功能的ApplicationInfo
	 */
	public static List<ShareAppInfo> getTextShareApps(Context context) {
		return queryShareApps(context, "text/*");
	}

	/**
	 * 需要图片分享功能的ApplicationInfo
	 */
	public static List<ShareAppInfo> getImageShareApps(Context context) {
		return queryShareApps(context, "image/*");
	}

	private static List<ShareAppInfo> queryShareApps(Context context, String type) {
		Intent targeted = new Intent(Intent.ACTION_SEND);
		targeted.addCategory(Intent.CATEGORY_DEFAULT);
		targeted.setType(type);

		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> ris = pm.queryIntentActivities(targeted, 0);

		// One ShareAppInfo per resolved activity, in PackageManager's order, holding package,
		// activity class name, label and icon; the list is empty when nothing matches.
		List<ShareAppInfo> items = new ArrayList<>();
		if(ris != null) {
			for(ResolveInfo ri : ris) {
				ShareAppInfo sai = new ShareAppInfo();
				sai.setPackageName(ri.activityInfo.packageName);
				sai.setLauncherName(ri.activityInfo.name);
				sai.setLabel(ri.loadLabel(pm).toString());
				sai.setIcon(ri.loadIcon(pm));

				items.add(sai);
			}
		}

		return items;
	}
	
	/**
	 * 确认手机通讯录是否发生变化
	 * 
	 * @return boolean
	 */
	public static boolean updateContactsSnapshot(Context context) {
		// Also false when the query yields no cursor or anything throws; the stored count or
		// digest is updated as a side effect.
		boolean changed = false;
		
		Cursor cursor = null;
		try {
			cursor = ContactProvider.queryPhones(context);
			if(cursor != null) {
		        // 人数与上次记录一致时才比较摘要，否则直接视为已变化
		        if(cursor.getCount() == AppPrefs.getPhonebookCount(context)) { 
		        	AppPrefs.setPhonebookCount(context, cursor.getCount());
		            int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME); 
		            int numberFieldColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
		            
		            // Feeds every non-empty name and number, row by row, into one digest, so a
		            // change in any entry or in row order changes the hex result.
		            MessageDigest md = DigestUtil.create();
		            while(cursor.moveToNext()) { 
		                String name = cursor.getString(nameFieldColumnIndex); 
		                String phoneNumber = cursor.getString(numberFieldColumnIndex);
		                
		                // 加入Digest
		                if(!TextUtils.isEmpty(name)) {
		                	md.update(name.getBytes());
		                }
		                if(!TextUtils.isEmpty(phoneNumber)) {
		                	md.update(phoneNumber.getBytes());
		                }
		            } 
		            
		            // 最后算摘要
		            String d = DigestUtil.toHexString(md);
		            if(!TextUtils.isEmpty(d)) {
		            	String old = AppPrefs.getPhonebookData(context);
		            	// Only a differing digest marks a change and overwrites the stored digest;
		            	// an equal digest leaves changed false.
		            	if(!old.equals(d)) {
		            		changed = true;
		            		AppPrefs.setPhonebookData(context, md);
		            	}
		            }
		            cursor.close(); 
		        } else { 
		            // A different row count is a change without any digest work; only the count is
		            // stored, so the next call with that count goes on to compare digests.
		            AppPrefs.setPhonebookCount(context, cursor.getCount());
		            cursor.close(); 
		            changed = true;
		        } 
			}
		} catch(Throwable ex) {
			ex.printStackTrace();
		} finally {
			// Closes the cursor if an exception left it open.
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		
		return changed;
	}
	
	/**
	 * 将String类型数据转换成int类型
	 */
	public static int toInt(String s) {
		// Zero for null or empty input and for text that is not a number.
		int value = 0;
		if(!TextUtils.isEmpty(s)) {
			// Pure digit strings go straight to Integer.parseInt; anything else, such as "-5" or
			// "3.7", is parsed as a float and truncated toward zero, giving -5 and 3.
			if(TextUtils.isDigitsOnly(s)) {
				value = Integer.parseInt(s);
			} else {
				try {
					float fv = Float.parseFloat(s);
					value = (int)fv;
				} catch (Throwable th) {
					th.printStackTrace();
				}
			}
		}
		
		return value;
	}
}

/*
 * Holds the fixed names and integer codes used by the app's SQLite layer. Message send and read
 * states are int constants. Column-name strings are grouped into holder classes that cannot be
 * instantiated, one each for chat messages, the chat-session list and battle records. Each holder
 * gets _ID and _COUNT from Android's BaseColumns alongside its own names, and BattleColumns
 * extends MessageColumns, so it carries every message column plus its own. No logic runs here;
 * callers build queries, rows and comparisons from these values.
 */
package com.zebra.android.data.user;

import android.provider.BaseColumns;

/**
 * 数据库合同类
 */
public class DatabaseContract {

	/**
	 * 消息发送失败状态
	 */
	public final static int STATE_FAILED    = 5;
	/**
	 * 发送消息中状态
	 */
	public final static int STATE_PENDING   = 6;
	/**
	 * The states are plain ints, not an enum, so any code comparing against them needs these exact
	 * numbers; the values defined here are 0, 1, 4, 5 and 6.
	 */
	public final static int STATE_NONE      = 0;
	/**
	 * The read state shares one int space with the send states, so each constant must keep a
	 * distinct value.
	 */
	public final static int STATE_READ      = 1;
	/**
	 * 消息已被发送
	 */
	public final static int STATE_SENT      = 4;
	/**
	 * 数据库聊天消息字段
	 */
	public static class MessageColumns implements BaseColumns {
		
		/**
		 * A private constructor keeps this class a pure name holder that is never instantiated.
		 */
		private MessageColumns() {
		}
		/**
		 * 消息标题
		 */
		public static final String TITLE = "TITLE"; 
		
		/**
		 * 消息内容
		 */
		public static final String CONTENT = "CONTENT";
		
		/**
		 * 发送/下载接收的多媒体消息文件路径
		 */
		public static final String FILE_PATH = "FILEPATH";
		
		/**
		 * This is a separate column from FILE_PATH, so one row can hold both paths at once.
		 */
		public static final String ORIGINAL_FILE_PATH = "ORIGINALFILEPATH";
		/**
		 * 消息时间，以毫秒为单位
		 */
		public static final String MESSAGE_TIME = "MESSAGETIME";
		
		/**
		 * 服务器传回的消息时间,以毫秒为单位
		 */
		public static final String SERVER_MESSAGE_TIME = "SERVERMESSAGETIME";
		
		/**
		 * 消息方向
		 */
		public static final String ORIENTATION = "ORIENTATION"; 
		/**
		 * 消息类型
		 */
		public static final String FILE_TYPE = "FILETYPE";
		/**
		 * 包类型
		 */
		public static final String PACKET_TYPE = "PACKETTYPE";
		
		/**
		 * 消息读取时间，以毫秒为单位
		 */
		public static final String READ_TIME = "READTIME";
		/**
		 * 消息发送状态
		 */
		public static final String SEND_STATUS = "SENDSTATUS";
		/**
		 * 历史会话ID(收件箱ID)
		 */
		public static final String LAST_CHAT_SESSION_ID = "LASTCHATSESSIONID";
		/**
		 * 服务器消息ID
		 */
		public static final String SERVER_MESSAGE_ID = "SERVERMESSAGEID";
		/**
		 * 服务器消息index
		 */
		public static final String SERVER_MESSAGE_INDEX = "SERVERMESSAGEINDEX";
		/**
		 * 服务器会话ID
		 */
		public static final String SERVER_SESSION_ID = "SERVERSESSIONID";
		
		/**
		 * 消息录音时间
		 */
		public static final String DURATION = "DURATION";
		/**
		 * 阅后即焚时间
		 */
		public static final String ZAP_SECOND = "ZAPSECOND";
		/**
		 * 媒体是否播放过(语音)
		 */
		public static final String MEDIA_PLAYED = "MEDIAPLAYED";
		/**
		 * 媒体文件，主要指语音文件
		 */
		public static final String MEDIA_FILE_PATH = "MEDIAFILEPATH";
		/**
		 * 群id
		 */
		public static final String GROUP_ID = "GROUPID";
		/**
		 * 群名称
		 */
		public static final String GROUP_NAME = "GROUPNAME";
		
		/** 视频图片高 */
        public static final String IMG_HEIGHT = "IMG_HEIGHT";
        
        /** 视频图片宽 */
        public static final String IMG_WIDTH = "IMG_WIDTH";
        
        /** 视频第一帧图片路径 */
        public static final String VIDEO_IMAGE_FILE_PATH = "VIDEO_IMAGE_FILEPATH";
        /** 文件上传进度信息 */
        public static final String FILE_PROCESS = "FILEPROCESS";
        /** 文件大小 */
        public static final String FILE_SIZE = "FILESIZE";
        /**消息类型*/
        public static final String MESSAGE_TYPE =  "MESSAGETYPE";

		
		/**
		 * This name is lower-case, unlike most names here; SQLite matches column identifiers
		 * regardless of case, so the mixed styles still refer to one column each.
		 */
		public static final String CLOUD_USER_NUMBER = "cloudusernumber";

		/**
		 * 朋友登陆名
		 */
		public static final String SENDER = "SENDER";
		/**
		 * 当前登录用户登陆名
		 */
		public static final String RECEIVER = "RECEIVER";
		/**
		 * 朋友昵称
		 */
		public static final String SENDER_NAME = "SENDERNAME";
		/**
		 * 朋友图标
		 */
		public static final String SENDER_ICON_URL = "SENDERICONURL";
		/**
		 * 当前登陆用户昵称
		 */
		public static final String RECEIVER_NAME = "RECEIVERNAME";
	}
	
	/**
	 * 会话列表字段
	 */
	public static final class ChatSessionColumns implements BaseColumns {

		/**
		 * With a private constructor and a final class, these names are reachable only as static
		 * constants and cannot be inherited.
		 */
		private ChatSessionColumns() {
		}

        /** 会话类型标记 */
		public static final String CHECK_MSG_TYPE = "CHECKMSGTYPE";
		/**
		 * This is the same string as MessageColumns.ZAP_SECOND; FILE_TYPE, PACKET_TYPE,
		 * MESSAGE_TYPE, DURATION, GROUP_ID, GROUP_NAME, ORIENTATION and SENDER_NAME also repeat
		 * the message names with identical text.
		 */
		public static final String ZAP_SECOND = "ZAPSECOND";
		public static final String EXT_COL1 = "EXTCOL1";
		public static final String EXT_COL2 = "EXTCOL2";
		public static final String EXT_COL3 = "EXTCOL3";
		public static final String USER_ID = "userid";
        public static final String ROSTER_NAME = "ROSTERNAME";
        public static final String ROSTER_NUMBER = "ROSTERNUMBER";
        public static final String ROSTER_ICON_URL = "ROSTERICONURL";

        /************contact info ****************/
        public static final String LOOKUP_KEY = "lookupkey";
        public static final String SENDER_NAME = "SENDERNAME";
        public static final String SPELL_CHAR = "spellchar";
        public static final String SORT_KEY = "sort_key";
        public static final String CONTACT_ID = "CONTACTID";

        public static final String LAST_MESSAGE = "LASTMESSAGE";
        public static final String LAST_CHAT_TIME = "LASTCHATTIME";
        public static final String UNREAD_MESSAGE_COUNT = "UNREADMESSAGECOUNT";
        public static final String MESSAGE_LOG_ID = "MESSAGELOGID";
        public static final String TIME_STAMP = "TIME_STAMP";
        public static final String FILE_TYPE = "FILETYPE";
        public static final String PACKET_TYPE = "PACKETTYPE";
        public static final String MESSAGE_TYPE =  "MESSAGETYPE";
        public static final String DURATION = "DURATION";
        /************conversation info******************/
        public static final String GROUP_ID = "GROUPID";
        public static final String GROUP_CODE = "GROUPCODE";
        public static final String GROUP_NAME = "GROUPNAME";
        public static final String ORIENTATION = "ORIENTATION";

        public static final String DRAFT = "DRAFT";

        /**
         * This differs from MessageColumns.SERVER_SESSION_ID only in letter case.
         */
        public static final String SERVER_SESSION_ID = "serversessionid";
        public static final String LAST_SERVER_ID = "lastserverid";
        /**
         * BaseColumns._ID is "_id", so this yields "TIME_STAMP DESC,_id": the newest sessions come
         * first, and rows with equal TIME_STAMP are ordered by _id ascending, SQL's default
         * direction.
         */
        public static final String SORT_ORDER_DEFAULT = TIME_STAMP + " DESC,"
                + _ID;
    }
	/**
	 * Through inheritance this class also exposes every MessageColumns name and _ID, so
	 * BattleColumns.TITLE resolves to the same "TITLE" string as MessageColumns.TITLE.
	 */
	public static class BattleColumns extends MessageColumns {
		/**
		 * This implicitly calls the private MessageColumns constructor, which is permitted only
		 * because both classes are nested in DatabaseContract.
		 */
		private BattleColumns() {
		};

		/** 战况id */
		public static final String BATTLE_ID = "BATTLEID";

		/** 战况报名申请ID */
		public static final String APPLY_ID = "APPLYID";

		/** 战况开始时间 */
		public static final String START_TIME = "STARTTIME";

		/** 结束时间 */
		public static final String END_TIME = "ENDTIME";

		/** 头像 */
		public static final String ICON_URL = "ICONURL";

		/** 地点 */
		public static final String ADDRESS = "ADDRESS";

		/** 受邀组织关联的组织名称 */
		public static final String OBJECT_NAME = "OBJECTNAME";

		/** 邀请方正在申报的课题名称 */
		public static final String SUBJECT_NAME = "SUBJECTNAME";

		/** 邀请方申报课题类型 */
		public static final String SUBJECT_TYPE = "SUBJECTTYPE";

		/** 申请课题状态 */
		public static final String APPLY_STATUS = "APPLYSTATUS";

		/** 战况状态 */
		public static final String BATTLE_STATUS = "BATTLESTATUS";

		/** 战况状态 */
		public static final String BATTLE_TIP = "BATTLETIP";

		/** 战况结果ID */
		public static final String RESULT_ID = "RESULTID";

		/** 被弹劾 */
		public static final String SUBJECT_RESULT = "SUBJECTRESULT";

		/** 我方弹劾结果 */
		public static final String OBJECT_RESULT = "OBJECTRESULT";

		/** 描述 */
		public static final String BATTLE_DESCRIPTION = "BATTLEDESCRIPTION";
		
		/** 备用字段 */
		public static final String BATTLE_EXT_COL1 = "BATTLEEXTCOL1";
		/**
		 * These prefixed names are distinct from ChatSessionColumns' EXTCOL1 to EXTCOL3 and from
		 * every inherited MessageColumns name.
		 */
		public static final String BATTLE_EXT_COL2 = "BATTLEEXTCOL2";
		public static final String BATTLE_EXT_COL3 = "BATTLEEXTCOL3";
        public static final String BATTLE_EXT_COL4 = "BATTLEEXTCOL4";
	}
}

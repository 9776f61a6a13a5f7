package cc.velroro.im.xmpp;

/**
 * 消息的传输频道
 * <p>
 * 	表明消息是从哪边传过来的: HTTP; IM; 推送
 */
public enum DeliveryChannel {
	/**
	 * HTTP频道
	 */
	HTTP(1),

	/**
	 * IM频道
	 */
	IM(2),

	/**
	 * 推送频道
	 */
	PUSH(3);

	private final int type;

	/**
	 * 构造函数,给枚举变量赋值
	 * 
	 * @param type
	 *            频道类型值
	 */
	DeliveryChannel(int type) {
		this.type = type;
	}

	/**
	 * 获取类型
	 * 
	 * @return 频道类型值
	 */
	public int getValue() {
		return type;
	}

	/**
	 * 根据value值,获取 DeliveryChannel频道
	 * 
	 * @param value
	 *            频道类型值
	 * @return 类型不匹配时,返回null
	 */
	public static DeliveryChannel fromValue(int value) {
		// Unlike the IXMPPMessage enums, an unmatched value such as 0 gives null, so callers must
		// check the result.
		return (value == HTTP.type ? HTTP : value == IM.type ? IM : value == PUSH.type ? PUSH : null);
	}
}

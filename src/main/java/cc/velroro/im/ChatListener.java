package cc.velroro.im;

import cc.velroro.im.core.IExceptionHolder;
import cc.velroro.im.xmpp.IXMPPMessage;

import java.util.List;

/**
 * 聊天监听器
 */
public interface ChatListener
{

    /**
     * 连接断开回调
     */
    void onDisconnected();
    
    /**
     * 连接状态变更回调
     * @param status 当前是否为登录就绪状态
     * @param initReason 状态变更原因
     */
    void onStatusChanged(boolean status, IExceptionHolder initReason);

    /**
     * 错误回调
     */
    void onError(IExceptionHolder error);

    /**
     * 单条消息回调
     */
    void onMessage(IXMPPMessage message);

    /**
     * 多条消息回调
     */
    void onMessages(List<IXMPPMessage> messages);
}

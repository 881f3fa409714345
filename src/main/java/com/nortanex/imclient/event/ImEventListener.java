/*
 * Bridges the socket layer's IMCallback to the app's event bus. Incoming packets are treated as
 * ImBodyPacket and routed by command code in dispatchMessage, which casts the body to the matching
 * model type and posts it. Codes with no branch are dropped. Connecting, disconnect and error
 * callbacks become TioStateEvent posts, but the CONNECT state is posted only after a handshake
 * response arrives. Sent, send-failed and failed packets are handed to hook methods that are empty
 * here.
 */
package com.nortanex.imclient.event;

import android.util.Log;

import com.nortanex.imclient.ImClient;
import com.nortanex.imclient.client.IMCallback;
import com.nortanex.imclient.model.body.AllEventPush;
import com.nortanex.imclient.model.body.MsgTip;
import com.nortanex.imclient.model.body.wx.WxChatItemInfoResp;
import com.nortanex.imclient.model.body.wx.WxFocusNtf;
import com.nortanex.imclient.model.body.wx.WxFriendChatNtf;
import com.nortanex.imclient.model.body.wx.WxFriendErrorNtf;
import com.nortanex.imclient.model.body.wx.WxFriendMsgResp;
import com.nortanex.imclient.model.body.wx.WxGroupChatNtf;
import com.nortanex.imclient.model.body.wx.WxGroupMsgResp;
import com.nortanex.imclient.model.body.wx.WxGroupOperNtf;
import com.nortanex.imclient.model.body.wx.WxHandshakeResp;
import com.nortanex.imclient.model.body.wx.WxUserOperNtf;
import com.nortanex.imclient.model.body.wx.WxUserSysNtf;

import java.nio.ByteBuffer;

import tunnel.net.ImBodyPacket;
import tunnel.net.EventBus;
import tunnel.net.ImPacket;

/**
 * 解析服务器返回的各种消息
 */
public class ImEventListener implements IMCallback<ImPacket> {

    @Override
    public void onReceive(ImPacket message) {
        // The cast requires every received packet to be an ImBodyPacket; any other ImPacket type
        // throws ClassCastException here.
        dispatchMessage((ImBodyPacket) message);
    }

    @Override
    public void onConnected() {
    }

    public void onDecoded(ImBodyPacket message) {
    }

    @Override
    public void onSent(ImPacket packet) {
        // onAckMessage and onTimeoutMessage have empty bodies in this class, so the sent,
        // send-failed and failed routes do nothing unless a subclass overrides these hooks.
        onAckMessage((ImBodyPacket) packet);
    }

    @Override
    public void onSendFailed(ImPacket packet) {
        onTimeoutMessage((ImBodyPacket) packet);
    }

    public void onAckMessage(ImBodyPacket message) {
    }

    public void onTimeoutMessage(ImBodyPacket message) {
    }

    @Override
    public void onFailed(ImPacket packet) {
        // Goes to the same hook as onSendFailed, so an override of onTimeoutMessage cannot tell
        // the two callbacks apart.
        onTimeoutMessage((ImBodyPacket) packet);
    }

    @Override
    public void onData(ByteBuffer buffer) {
    }

    @Override
    public void onHeartbeat() {
    }

    @Override
    public void onConnecting() {
        eventBus().post(new TioStateEvent(TioState.CONNECTING));
    }

    @Override
    public void onDisconnected() {
        eventBus().post(new TioStateEvent(TioState.DISCONNECT));
    }

    @Override
    public void onError(Exception e) {
        eventBus().post(new TioStateEvent(TioState.ERROR));
    }


    public void dispatchMessage(ImBodyPacket message) {
        // A null packet is ignored here; onReceive's cast passes a null through unchanged.
        if (message == null) {
            return;
        }
        // Each branch casts the body to the type tied to its code, so a body of another type
        // throws ClassCastException before anything is posted.
        short bsCode = message.getCommand();
        Object body = message.getBody();


        // 握手响应，随后发布已连接
        if (bsCode == 600) {
            eventBus().post((WxHandshakeResp) body);
            // The handshake response is posted first and the CONNECT state event second, both on
            // the same bus.
            eventBus().post(new TioStateEvent(TioState.CONNECT));
        }

        // 群聊消息
        else if (bsCode == 607) {
            eventBus().post((WxGroupChatNtf) body);
        }

        // 单聊消息
        else if (bsCode == 603) {
            eventBus().post((WxFriendChatNtf) body);
        }

        // 用户操作通知
        else if (bsCode == 700) {
            eventBus().post((WxUserOperNtf) body);
        }

        // 私聊错误
        else if (bsCode == 701) {
            eventBus().post((WxFriendErrorNtf) body);
        }

        // 用户系统通知
        else if (bsCode == 738) {
            eventBus().post((WxUserSysNtf) body);
        }

        // 群组操作通知
        else if (bsCode == 750) {
            eventBus().post((WxGroupOperNtf) body);
        }

        // 发送私聊后的返回信息
        else if (bsCode == 605) {
            eventBus().post((WxFriendMsgResp) body);
        }

        // 发送群聊后的返回信息
        else if (bsCode == 621) {
            eventBus().post((WxGroupMsgResp) body);
        }

        // 会话列表中 的对应item信息的返回
        else if (bsCode == 709) {
            Log.d("测试WxChatItemInfoResp0：", body.toString());
            WxChatItemInfoResp resp709 = (WxChatItemInfoResp) body;
            Log.d("测试WxChatItemInfoResp1：", resp709 + "");
            eventBus().post(resp709);
        }

        // 消息状态
        else if (bsCode == 16) {
            eventBus().post((MsgTip) body);
        }

        // 关注通知
        else if (bsCode == 777) {
            eventBus().post((WxFocusNtf) body);
        }


        // 全部事件推送
        else if (bsCode == 10006) {
            eventBus().post((AllEventPush) body);
        }
    }

    /**
     * The event bus is looked up on every post, so events go to whatever bus ImClient holds at
     * that moment.
     */
    private EventBus eventBus(){
        return ImClient.getInstance().getEventBus();
    }

}

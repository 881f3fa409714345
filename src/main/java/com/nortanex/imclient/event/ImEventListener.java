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

    /**
     * Every packet is cast to ImBodyPacket; any other ImPacket type throws ClassCastException
     * here.
     */
    @Override
    public void onReceive(ImPacket message) {
        dispatchMessage((ImBodyPacket) message);
    }

    @Override
    public void onConnected() {
    }

    public void onDecoded(ImBodyPacket message) {
    }

    @Override
    public void onSent(ImPacket packet) {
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
        // Connection lifecycle callbacks are turned into TioStateEvent posts. CONNECT is posted
        // only after the handshake response, not from onConnected.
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


    /**
     * Dispatches by command code. Each body is cast to the type its code implies, so a mismatched
     * body throws ClassCastException on the calling thread. Unlisted codes are dropped silently.
     */
    public void dispatchMessage(ImBodyPacket message) {
        if (message == null) {
            return;
        }
        ImBodyPacket packet = message;
        short bsCode = packet.getCommand();
        Object body = packet.getBody();


        // 握手响应，随后发布已连接
        if (bsCode == 600) {
            // The handshake response is posted before the CONNECT state event.
            WxHandshakeResp resp600 = (WxHandshakeResp) body;
            eventBus().post(resp600);
            eventBus().post(new TioStateEvent(TioState.CONNECT));
        }

        // 群聊消息
        else if (bsCode == 607) {
            WxGroupChatNtf resp607 = (WxGroupChatNtf) body;
            eventBus().post(resp607);
        }

        // 单聊消息
        else if (bsCode == 603) {
            WxFriendChatNtf resp603 = (WxFriendChatNtf) body;
            eventBus().post(resp603);
        }

        // 用户操作通知
        else if (bsCode == 700) {
            WxUserOperNtf resp700 = (WxUserOperNtf) body;
            eventBus().post(resp700);
        }

        // 私聊错误
        else if (bsCode == 701) {
            WxFriendErrorNtf resp701 = (WxFriendErrorNtf) body;
            eventBus().post(resp701);
        }

        // 用户系统通知
        else if (bsCode == 738) {
            WxUserSysNtf resp738 = (WxUserSysNtf) body;
            eventBus().post(resp738);
        }

        // 群组操作通知
        else if (bsCode == 750) {
            WxGroupOperNtf resp750 = (WxGroupOperNtf) body;
            eventBus().post(resp750);
        }

        // 发送私聊后的返回信息
        else if (bsCode == 605) {
            WxFriendMsgResp resp605 = (WxFriendMsgResp) body;
            eventBus().post(resp605);
        }

        // 发送群聊后的返回信息
        else if (bsCode == 621) {
            WxGroupMsgResp resp621 = (WxGroupMsgResp) body;
            eventBus().post(resp621);
        }

        // 会话列表中 的对应item信息的返回
        else if (bsCode == 709) {
            // body.toString() throws if the body is null, whereas the other branches just post it.
            Log.d("测试WxChatItemInfoResp0：", body.toString());
            WxChatItemInfoResp resp709 = (WxChatItemInfoResp) body;
            Log.d("测试WxChatItemInfoResp1：", resp709 + "");
            eventBus().post(resp709);
        }

        // 消息状态
        else if (bsCode == 16) {
            MsgTip tip16 = (MsgTip) body;
            eventBus().post(tip16);
        }

        // 关注通知
        else if (bsCode == 777) {
            WxFocusNtf focusNtf777 = (WxFocusNtf) body;
            eventBus().post(focusNtf777);
        }


        // 全部事件推送
        else if (bsCode == 10006) {
            AllEventPush tip16 = (AllEventPush) body;
            eventBus().post(tip16);
        }
    }

    /**
     * The dispatcher is looked up on every post, so events go to whatever dispatcher ImClient
     * holds at that moment.
     */
    private EventBus eventBus(){
        return ImClient.getInstance().getEventBus();
    }

}

/*
 * Keeps an on-screen list of stored alarms in step with the database. Rows are queried in
 * initBeforeView, the adapter is built the first time the page becomes visible, and each push
 * event re-queries the table and re-renders on the UI thread. The static saveMessage assigns ids
 * and writes rows, while instances only read them.
 */
package com.cn21.ehome.pro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.adapter.MessageAdapter;
import com.cn21.ehome.pro.entity.PushMessage;
import com.cn21.ehome.pro.gesture.RecyclerTouchListener;
import com.cn21.ehome.pro.x_activity.PushMsgDetailesActivity;
import com.cn21.ehome.pro.x_base.BaseFragment;
import com.cn21.ehome.pro.x_bean.MessageEvent;
import com.cn21.ehome.pro.x_config.AlvaviaApp;
import com.cn21.ehome.pro.x_greendao.MsgPushBeanDao;
import com.cn21.ehome.pro.x_utils.DateUtils;
import com.cn21.ehome.pro.x_utils.LogUtils;
import com.cn21.ehome.pro.x_widget.x_custom.CustomLoadingLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Shows stored push alerts from the local database and reloads them when EventBus announces a new one.
 */
public class MessageFragment extends BaseFragment {
    private RecyclerView messageRecyclerView;
    private CustomLoadingLayout loadingLayout;
    private MessageAdapter messageAdapter;
    private MsgPushBeanDao messageDao;
    /**
     * Reassigned by every query, so refreshMessageView hands the adapter whichever list is
     * current.
     */
    private List<PushMessage> messageList = new ArrayList<>();

    @Override
    protected void initBeforeView() {
        // Only the fragment at position 0 subscribes to EventBus, so only it reloads on a push.
        if (currentPosition == 0) {
            EventBus.getDefault().register(this);
        }

        messageDao = AlvaviaApp.daoSession.getMsgPushBeanDao();
        // Loads every stored message once, before the view exists. Each push later replaces this
        // list with a fresh query.
        messageList = messageDao.queryBuilder().where(MsgPushBeanDao.Properties.Id.isNotNull()).list();
    }

    /**
     * The adapter is built lazily on the first visible call, after initView has found the
     * RecyclerView. Every visible call then re-renders.
     */
    @Override
    public void onUserVisibilityChanged(Activity activity, boolean isUserVisibleHint) {
        if (isUserVisibleHint) {
            if(messageAdapter == null){
                setupAdapter();
            }

            refreshMessageView();
        }
    }

    /**
     * Position 0 shows the stored list, or an empty-state image when nothing is stored. Position 1
     * always shows the empty-state image, and other positions leave the layout unchanged.
     */
    private void refreshMessageView() {
        if (currentPosition == 0) {
            if (messageList.size() > 0) {
                loadingLayout.hideLoading();
                messageAdapter.refreshMessages(messageList);
                LogUtils.debug("21CN-push", "刷新告警消息,共" + messageList.size() + "条数据");
            } else {
                loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
            }

        } else if (currentPosition == 1) {
            loadingLayout.showStatusDrawable(R.drawable.bg_stutas_nodata);
        }
    }

    @Subscribe
    public void onEventBusModle(MessageEvent messageEvent) {
        // The push listener posts this after saveMessage has stored the alarm, so the list reloads
        // the stored rows.
        if (messageEvent.getFlag().equals("21cn push message")) {
            messageList = messageDao.queryBuilder().where(MsgPushBeanDao.Properties.Id.isNotNull()).list();
            // EventBus calls a plain @Subscribe method on the posting thread, so the view update
            // is moved to the UI thread.
            getActivity().runOnUiThread(() -> refreshMessageView());
        }
    }

    /**
     * Stores a pushed alarm; the push listener calls it once per alarm, whether or not a message
     * list exists, and a list created later loads it in initBeforeView.
     */
    public static synchronized void saveMessage(PushMessage msgPushBean) {
        // Synchronized on the class, so two concurrent calls cannot both read the same last id.
        MsgPushBeanDao messageDao = AlvaviaApp.daoSession.getMsgPushBeanDao();
        List<PushMessage> list = messageDao.queryBuilder().where(MsgPushBeanDao.Properties.Id.isNotNull()).list();

        // 新消息的 id 取最后一条的 id 加一
        Long id = 0L;
        if (list.size() > 0) {
            // Example: if the query returns ids 0, 1 and 4, the new id is 5, and an empty table
            // gives 0. It takes the last row as returned, with no ordering requested.
            id = list.get(list.size() - 1).getId() + 1;
        }
        msgPushBean.setId(id);
        // New rows start unread and not in edit state.
        msgPushBean.setRead(false);
        msgPushBean.setEditor(false);
        LogUtils.debug("21CN-push", "test  2===============");
        messageDao.insert(msgPushBean); // 插入报警消息到数据库
        LogUtils.debug("21CN-push", "插入报警消息成功,当前" + (list.size() + 1) + "条新数据");
    }

    @Override
    public int getLayoutId() {
        return R.layout.child_fragment_message_child;
    }

    @Override
    public void initView(View view) {
        loadingLayout = findView(view, R.id.clv_loading_layout_21cn);
        messageRecyclerView = findView(view, R.id.rcv_message_list);
    }

    @Override
    public void initData(Activity activity) {
    }

    private void setupAdapter() {
        messageAdapter = new MessageAdapter(getContext(), messageList);
        messageRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        messageRecyclerView.setAdapter(messageAdapter);
        messageRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(messageRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder vh) {
                int layoutPosition = vh.getLayoutPosition();
                // The click reads the row from the current messageList and passes it to the detail
                // screen as a Serializable extra.
                showToast("点击了" + DateUtils.formatTimestamp("yyyy-MM-dd HH:mm:ss", messageList.get(layoutPosition).getSendTime()));

                Intent intent = new Intent(getActivity(), PushMsgDetailesActivity.class);
                intent.putExtra("pushMsgDetails", (Serializable) messageList.get(layoutPosition));
                startActivity(intent);
            }
        });
    }

    @Override
    public void onWidgetClick(View v) {

    }

    @Override
    public boolean handleTouch(View view, MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Checked because only the position-0 instance registered.
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }
}

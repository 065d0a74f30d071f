/*
 * A ListView that hides a header and a footer with negative padding and reveals them as a drag
 * goes past the top or the bottom. onScroll records the first visible item and whether the last
 * item shows; onTouchEvent starts a pull on ACTION_DOWN, sends ACTION_MOVE to handleHeaderMove or
 * handleFooterMove, and on ACTION_UP turns a released pull into a RefreshListener call. One state
 * field plus refreshMode, shared by both ends, decide which view the update methods change, and
 * refreshComplete must be called once the listener's work ends to return to idle and hide both
 * views.
 */
package com.cn21.ehome.pro.x_widget.x_custom;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.ehome.pro.R;
import com.cn21.ehome.pro.x_utils.LogUtils;

/**
 * 自定义下拉刷新/上拉加载更多控件
 * <p/>
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {
    private View headerView;                //头部View
    private View footerView;                //尾部View

    private int headerHeight;               //头部高度
    private int footerHeight;               //尾部高度

    private int firstVisibleItem;           //第一条出现的item
    private int scrollState;                //滚动状态

    /**
     * Public, and set again on every onScroll callback; onTouchEvent also clears it when a short
     * pull is let go.
     */
    public boolean atBottom;                //判断ListView滚动到底部
    private boolean pulling;                //开始拉动
    /**
     * Y position of the ACTION_DOWN that started the pull; drag distances in both move handlers
     * are measured from it.
     */
    private int downY;                      //移动前的Y轴方向坐标

    /**
     * Holds one of the four values below; a single field serves both the header and the footer, so
     * only one pull can be in progress at a time.
     */
    private int state;                      //当前状态
    private final int stateIdle = 0;        //初始状态
    private final int statePullReady = 1;   //开始拉动准备就绪状态
    private final int stateReleased = 2;    //松开就绪状态
    private final int stateRefreshing = 3;  //正在刷新状态
    /**
     * Set by the move handlers when a pull enters the ready state, and read on release to choose
     * the header path or the footer path.
     */
    private boolean refreshMode = false;    //启动刷新模式/加载更多模式(false->更多模式 true->刷新模式)
    private RefreshListener listener;
    private boolean refreshEnabled = true;
    private boolean loadMoreEnabled = true;

    /**
     * Checked only when a pull starts from idle, so turning it off in the middle of a pull does
     * not stop that pull.
     */
    public void setRefrsshEnable(boolean refrsshEnable) {
        this.refreshEnabled = refrsshEnable;
    }

    /**
     * Follows the same rule: it is checked only in the idle branch of handleFooterMove.
     */
    public void setLoadMoreEnable(boolean loadMoreEnable) {
        this.loadMoreEnabled = loadMoreEnable;
    }

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHeader(context);
        initFooter(context);
    }

    /**
     * 初始化头部
     *
     * @param context 上下文
     */
    private void initHeader(Context context) {
        //获得头部layout
        headerView = LayoutInflater.from(context).inflate(R.layout.cuatom_widget_refresh_header, null);
        //测量头部布局，得到布局中控件脏数据测量的长宽值
        measureView(headerView);
        //获得头部控件高度
        headerHeight = headerView.getMeasuredHeight();
        //设置头部初始隐藏
        setHeaderPadding(-headerHeight);
        //添加headerView作为ListView的头部视图
        this.addHeaderView(headerView);
        // The scroll listener is this list itself, and initFooter sets it again; onScroll is what
        // keeps firstVisibleItem and atBottom current.
        setOnScrollListener(this);
        TextView textView = (TextView) headerView.findViewById(R.id.txt_last_time);
        textView.setText("首次刷新");
    }

    /**
     * 初始化尾部
     *
     * @param context 上下文
     */
    private void initFooter(Context context) {
        footerView = LayoutInflater.from(context).inflate(R.layout.cuatom_widget_pull_loading, null);
        measureView(footerView);
        footerHeight = footerView.getMeasuredHeight();
        setFooterPadding(-footerHeight);        //设置隐藏状态
        addFooterView(footerView);              //添加footerView作为ListView的尾部视图
        setOnScrollListener(this);
        TextView textView = (TextView) footerView.findViewById(R.id.txt_last_time2);
        textView.setText("首次加载");
    }

    /**
     * 设置头部内边使得头部区域展示
     */
    private void setHeaderPadding(int topPadding) {
        // Only the top padding changes; with a 100px header, -100 collapses it, -40 shows 60px of
        // it and 0 shows all of it.
        headerView.setPadding(headerView.getPaddingLeft(), topPadding, headerView.getPaddingRight(), headerView.getPaddingBottom());
        headerView.invalidate();                //触发重绘
    }

    /**
     * 设置尾部内边距限制childView显示区域长度
     */
    private void setFooterPadding(int bottomPadding) {
        // Same scheme for the footer's bottom padding: -footerHeight hides it and 0 shows it
        // fully.
        footerView.setPadding(footerView.getPaddingLeft(), footerView.getPaddingTop(), footerView.getPaddingRight(), bottomPadding);
        footerView.invalidate();
    }

    /**
     * 主动测量View，得到View中控件的脏测量宽度和高度
     */
    private void measureView(View view) {
        // A view inflated with a null parent may have no layout params, so a match-parent width
        // and a wrap-content height are assumed.
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // With a parent spec and padding of 0, a fixed width gives an EXACTLY spec, while
        // match-parent or wrap-content give an UNSPECIFIED one.
        int width = ViewGroup.getChildMeasureSpec(0, 0, lp.width);      //组成宽的测量规格
        int height;
        int tempHeight = lp.height;                                     //得到控件指定的高
        // A zero or negative height, which covers match-parent and wrap-content, lets the view
        // take the height it wants, and that measured height is what the padding math uses.
        if (tempHeight > 0) {
            height = MeasureSpec.makeMeasureSpec(tempHeight, MeasureSpec.EXACTLY);
        } else {
            height = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        //进行测量
        view.measure(width, height);
    }

    /**
     * 获取滚动状态信息
     * 在滚动过程中回调,回调一次得到firstVisibleItem值和当前显示所有的item
     *
     * @param view             View
     * @param firstVisibleItem 显示在屏幕中的第一个item
     * @param visibleItemCount 当前显示的item个数
     * @param totalItemCount   此ListView适配填充总item个数
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        this.firstVisibleItem = firstVisibleItem;
        // The last item shows when the first visible position plus the visible count reaches the
        // total; an empty list never counts as at the bottom.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && totalItemCount > 0) {
            this.atBottom = true;
        } else {
            this.atBottom = false;
        }
    }

    /**
     * 监测现在滚动的状态
     *
     * @param view View
     * @param scrollState 当前滚动的状态
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Compared with SCROLL_STATE_TOUCH_SCROLL before a pull may reach the released state.
        this.scrollState = scrollState;
    }

    /**
     * 添加触摸事件
     * 当当前ListView滑动到最底端和退滑动到最顶端处理
     * 不是以上区域不进行拉动刷新和加载操作
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A pull can start only when the list is at its bottom or position 0 is visible;
                // otherwise later moves are ignored.
                if (atBottom || firstVisibleItem == 0) {
                    pulling = true;
                    downY = (int) ev.getY();
                } else {
                    pulling = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (state == stateReleased) {        //正在刷新
                    // Once the state is refreshing, the move handlers match no case, so nothing
                    // changes until refreshComplete resets it.
                    state = stateRefreshing;
                    if (refreshMode) {
                        updateHeaderView();
                        // The listener is called without a null check, so setPullOrRefreshListener
                        // must be called before any pull can be released.
                        listener.onPullAction("Refresh_Data");
                        LogUtils.debug("dohow", "下拉刷新 ==>");
                    } else {
                        LogUtils.debug("dohow", "上拉加载更多 ==>");
                        updateFooterView();
                        listener.onPullAction("Load_More");
                    }
                } else if (state == statePullReady) {
                    // A pull let go before the released threshold is dropped: the state returns to
                    // idle and both the header and the footer collapse.
                    state = stateIdle;  //隐藏头部/尾部上拉
                    pulling = false;
                    updateHeaderView();
                    this.atBottom = false;
                    updateFooterView();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull that starts at the bottom goes to handleFooterMove even when the finger
                // moves down; that handler can still open the header.
                if (this.atBottom) {                    //上拉
                    handleFooterMove(ev);
                } else {                                //下拉
                    handleHeaderMove(ev);
                }
                break;
            default:
                break;
        }
        // The event is always passed on, so ListView still receives every touch event, including
        // those that drive a pull.
        return super.onTouchEvent(ev);
    }

    /**
     * 处理RefreshListViewL滚动到顶部
     *
     * @param ev 触摸事件
     */
    private void handleHeaderMove(MotionEvent ev) {
        if (pulling) {
            int tempY = (int) ev.getY();
            int space = tempY - downY;              //移动位移值
            // Example: with a 100px header, a 60px downward drag gives top padding -40, showing
            // 60px of the header.
            int topPadding = space - headerHeight;  //更新节点轴高度
            switch (state) {
                case stateIdle:                     //拉动空闲状态
                    // A first move upward, or no movement, leaves the state idle, so the header
                    // stays hidden.
                    if (space > 0) {                //处于拉动状态
                        if (refreshEnabled) {
                            refreshMode = true;
                            state = statePullReady;  //准备状态
                            updateHeaderView();
                        }
                    } else {
                        refreshMode = false;
                        LogUtils.debug("dohow", "上滑到显示最后一个item时的操作 space == " + space);
                        LogUtils.debug("dohow", "下滑到显示第一个item时的操作 space == " + space);
                    }
                    break;
                case statePullReady:                //准备状态
                    if (refreshMode) {            // 下拉
                        setHeaderPadding(topPadding);
                        LogUtils.debug("dohow", "space == " + space);
                        // With a 100px header the threshold is 130px, so a 131px drag while the
                        // finger is still on the list switches to released.
                        if (space > headerHeight + 30        //距离足够大且停止拉动则切换状态
                                && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                            state = stateReleased;   //就绪松开状态
                            updateHeaderView();
                        }
                    }
                    break;
                case stateReleased:                 //就绪松开状态
                    if (refreshMode) {            //下拉刷新
                        setHeaderPadding(topPadding);
                        // Dropping back below 130px with a 100px header returns to ready, so
                        // letting go at that point cancels instead of refreshing.
                        if (space < headerHeight + 30) { //拉动距离变小状态切换到准备状态
                            this.state = this.statePullReady;
                            updateHeaderView();
                        } else if (space <= 0) {        //继续缩小状态切换到空闲状态
                            this.state = this.stateIdle;
                            pulling = false;
                            updateHeaderView();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理RefreshListView滚动到底部
     *
     * @param ev 触摸事件
     */
    private void handleFooterMove(MotionEvent ev) {
        if (pulling) {
            int tempY = (int) ev.getY();
            // The sign is reversed here: space is positive when the finger moves up.
            int space = downY - tempY;      //移动位移值
            switch (state) {
                case stateIdle:             //空闲状态
                    // At the bottom an upward move opens the footer, a downward move opens the
                    // header if refresh is enabled, and a zero move does nothing.
                    if (space > 0) {               //处于上拉状态
                        if (loadMoreEnabled) {
                            refreshMode = false;
                            state = statePullReady;//准备状态
                            LogUtils.debug("dohow", "加载更多");
                            updateFooterView();
                        }
                    } else if (space < 0) {         //下拉并修改状态
                        if (refreshEnabled) {
                            refreshMode = true;
                            state = statePullReady;//准备状态
                            LogUtils.debug("dohow", "下拉刷新");
                            updateHeaderView();
                        }
                    }
                    break;
                case statePullReady:        //准备状态
                    if (refreshMode) { // 下拉
                        // With space negative for a downward drag, for example -40 and a 100px
                        // header, the padding is -60, as in the header case.
                        int topPadding = -space - headerHeight;
                        setHeaderPadding(topPadding);
                        LogUtils.debug("dohow", "space == " + space);
                        // With a 100px header this needs space below -70, that is a downward drag
                        // of more than 70px while the finger is still on the list.
                        if (space < -headerHeight + 30
                                && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                            state = stateReleased;
                            updateHeaderView();
                        }
                    } else {        //上拉
                        // Example: with an 80px footer, a 50px upward drag gives bottom padding
                        // -30, showing 50px of the footer.
                        int bottomPadding = space - footerHeight;
                        setFooterPadding(bottomPadding);
                        if (space > footerHeight + 30        //距离足够大且仍在拖动则切换状态
                                && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                            state = stateReleased;   //就绪松开状态
                            updateFooterView();
                        }
                    }
                    break;
                case stateReleased:         //就绪松开状态
                    if (refreshMode) {            // 下拉
                        int topPadding = -space - headerHeight;
                        setHeaderPadding(topPadding);
                        // Going back above -headerHeight + 30 returns to ready, the same threshold
                        // used on the way in.
                        if (space > -headerHeight + 30) { //拉动距离变小状态切换到准备状态
                            this.state = this.statePullReady;
                            updateHeaderView();
                        } else if (space >= 0) {        //继续缩小状态切换到空闲状态
                            this.state = this.stateIdle;
                            pulling = false;
                            updateHeaderView();
                        }
                    } else {                //上拉
                        int bottomPadding = space - footerHeight;
                        setFooterPadding(bottomPadding);
                        // With an 80px footer, dropping below 110px of upward drag returns to
                        // ready.
                        if (space < footerHeight + 30) { //拉动距离变小状态切换到准备状态
                            this.state = this.statePullReady;
                            updateFooterView();
                        } else if (space <= 0) {        //继续缩小状态切换到空闲状态
                            this.state = this.stateIdle;
                            pulling = false;
                            updateFooterView();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 根据需求处理头部HeaderView状态
     */
    private void updateHeaderView() {
        // The views are looked up and both rotations rebuilt on every call; each runs for 500ms
        // and keeps its end angle through setFillAfter.
        TextView txt_xia_la = (TextView) headerView.findViewById(R.id.txt_xia_la);
        ImageView jian_tou = (ImageView) headerView.findViewById(R.id.jian_tou);
        ProgressBar progress = (ProgressBar) headerView.findViewById(R.id.progress);
        RotateAnimation animation1 = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation1.setDuration(500);
        animation1.setFillAfter(true);
        RotateAnimation animation2 = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF,
                0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation2.setDuration(500);
        animation2.setFillAfter(true);
        switch (state) {
            case stateIdle:
                // Idle collapses the header, which is how both a cancelled pull and
                // refreshComplete hide it.
                setHeaderPadding(-headerHeight);
                jian_tou.clearAnimation();
                break;
            case statePullReady:
                jian_tou.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                txt_xia_la.setText("下拉可以刷新");
                jian_tou.clearAnimation();
                // The ready state uses the 0 to 180 rotation, and the released state uses 180 to
                // 0.
                jian_tou.setAnimation(animation1);
                break;
            case stateReleased:
                jian_tou.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                txt_xia_la.setText("松开刷新数据");
                jian_tou.clearAnimation();
                jian_tou.setAnimation(animation2);
                break;
            case stateRefreshing:
                // Padding 0 keeps the whole header visible while the listener's refresh runs.
                setHeaderPadding(0);
                jian_tou.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                txt_xia_la.setText("正在刷新");
                jian_tou.clearAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * 根据需求处理尾部FooterView状态
     */
    private void updateFooterView() {
        TextView txt_xia_la = (TextView) footerView.findViewById(R.id.txt_xia_la2);
        ImageView jian_tou = (ImageView) footerView.findViewById(R.id.jian_tou2);
        ProgressBar progress = (ProgressBar) footerView.findViewById(R.id.progress2);
        switch (state) {
            case stateIdle:
                setFooterPadding(-footerHeight);
                jian_tou.clearAnimation();
                break;
            case statePullReady:
                jian_tou.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                txt_xia_la.setText("上拉可以加载");
                jian_tou.clearAnimation();
                break;
            case stateReleased:
                jian_tou.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                txt_xia_la.setText("松开加载更多");
                jian_tou.clearAnimation();
                // The footer arrow is turned through an ObjectAnimator on its rotation property,
                // not through a view animation as in the header.
                ObjectAnimator.ofFloat(jian_tou, "rotation", 0, 180).setDuration(500).start();
                break;
            case stateRefreshing:
                // The footer padding stays at 0 after loading until state returns to idle, which
                // refreshComplete does once loading finishes.
                setFooterPadding(0);
                jian_tou.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                txt_xia_la.setText("正在刷新");
                jian_tou.clearAnimation();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新或加载更多完成后调用：隐藏头部/尾部，回到初始状态以接受下一次拉动
     */
    public void refreshComplete() {
        // Both views are updated because one state field serves both; at idle each view collapses
        // and clears its arrow animation.
        state = stateIdle;
        pulling = false;
        updateHeaderView();
        updateFooterView();
    }

    /**
     * 这是一个下拉刷新和上提加载更多的能力接口
     */
    public interface RefreshListener {
        /**
         * Called once per released pull, with "Refresh_Data" when refreshMode is set and
         * "Load_More" otherwise; refreshComplete should follow once the work ends.
         */
        void onPullAction(String action);
    }

    /**
     * 设置监听器处理刷新或加载更多
     *
     * @param listener 用户外部处理Listener
     */
    public void setPullOrRefreshListener(RefreshListener listener) {
        this.listener = listener;
    }
}

/*
 * Drives the two withdraw pages end to end under Robolectric. Each test starts the app with chosen
 * server replies, opens the page through XSBusiSdk.openWithdraw, clicks views, then checks texts,
 * visibility, toasts and the requests the server recorded. The default replies come from
 * stubs/responses.json; CONFIG and BOUND swap in a withdraw list and a bound user holding 600 yuan
 * where a test needs them. The helpers settle after each click, so requests and their main-thread
 * callbacks have finished before anything is asserted.
 */
package com.valrera.android.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.TestSupport;
import com.valrera.android.stubs.WxSignIn;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The two withdraw pages as XSBusiSdk.openWithdraw opens them, against the game server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WithdrawPagesTest {
    // Level 31; with 600 yuan: 300 can be withdrawn, 500 lacks login days, 100 lacks level, 1000 lacks balance.
    private static final String CONFIG = "{\"code\":\"0\",\"msg\":\"成功\",\"data\":{\"level\":31,\"tipBarList\":[\"规则\"],"
            + "\"withdrawConfigs\":[" + item(1, "0.3", 1, 1, 0, 0) + "," + item(2, "300", 2, 3, 3, 31) + ","
            + item(3, "500", 2, 1, 10, 31) + "," + item(4, "100", 2, 5, 3, 40) + "," + item(5, "1000", 2, 20, 15, 31) + "]}}";
    /**
     * User info for a bound user: the nickname makes the user count as bound, and 600.00 covers
     * every item except 1000.
     */
    private static final String BOUND = "{\"code\":\"0\",\"msg\":\"成功\",\"data\":{\"amount\":\"600.00\",\"nickName\":\"微信用户\",\"headImgUrl\":\"\"}}";

    /**
     * One withdraw item as JSON. In CONFIG, item 3's totalDdays of 10 is what fails the login-day
     * check, and item 4's totalLevel of 40, above level 31, fails the level check.
     */
    private static String item(int id, String balance, int type, int daysLogin, int totalDdays, int totalLevel) {
        return "{\"id\":" + id + ",\"balance\":\"" + balance + "\",\"type\":" + type + ",\"residue\":1,\"daysLogin\":" + daysLogin
                + ",\"totalDdays\":" + totalDdays + ",\"totalLevel\":" + totalLevel + ",\"tipBar1\":\"条件" + balance + "\"}";
    }

    @Before
    public void infoDialogNotShownYet() throws Exception {
        // WITHDRAW_POP_SHOW is static, so it would carry over from an earlier test; resetting it
        // before each test lets the info dialog show on a first bind whatever the test order.
        Field shown = WithdrawActivity.class.getDeclaredField("WITHDRAW_POP_SHOW");
        shown.setAccessible(true);
        shown.set(null, 0);
    }

    private static Activity startGame(String... replies) {
        TestSupport.startApp(replies);
        // Builds the game's MainActivity and lets its startup work settle before returning it.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.settle();
        return main;
    }

    private static Activity openWithdraw(String... replies) {
        startGame(replies);
        XSBusiSdk.openWithdraw();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // getMoreWd decides the page: WithdrawActivity2 when the init config sets moreWd,
        // WithdrawActivity otherwise; the intent must name the same class.
        Class<? extends Activity> page = XSBusiSdk.getMoreWd() ? WithdrawActivity2.class : WithdrawActivity.class;
        assertEquals(page.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch a started intent, so the page is built from it by hand.
        Activity activity = Robolectric.buildActivity(page, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static String moreWdConfig() throws Exception {
        JSONObject init = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/responses.json").toPath()),
                StandardCharsets.UTF_8)).getJSONObject("base/init/config");
        // The same sample init config with data.moreWd set to true, so the second page opens.
        init.getJSONObject("data").put("moreWd", true);
        return init.toJSONString();
    }

    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
        // Settling after each click lets any request it sends, and that reply's callback, finish
        // before the next assertion.
        TestSupport.settle();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int sent(String action) {
        int n = 0;
        for (String[] request : TestSupport.server().getRequests()) {
            // request[0] is the action and request[1] the body, as the server recorded them.
            n += request[0].equals(action) ? 1 : 0;
        }
        return n;
    }

    private static String lastBody(String action) {
        String body = null;
        for (String[] request : TestSupport.server().getRequests()) {
            // The loop keeps overwriting, so the latest matching body wins; the result is null
            // when none was sent.
            body = request[0].equals(action) ? request[1] : body;
        }
        return body;
    }

    // A row of three amount cells of WithdrawActivity.
    private static View row(Activity page, int index) {
        // Items sit in rows under the container's first child, three cells to a row.
        return ((ViewGroup) ((ViewGroup) page.findViewById(R.id.withdrawItemsContainer)).getChildAt(0)).getChildAt(index);
    }

    private static TextView cell(Activity page, int index) {
        int[] ids = {R.id.itemValue1, R.id.itemValue2, R.id.itemValue3};
        // Index 4 maps to row 4 / 3 = 1 and id slot 4 % 3 = 1, the middle cell itemValue2.
        return row(page, index / 3).findViewById(ids[index % 3]);
    }

    private static void withdraw(Activity page, int index, String toast) {
        cell(page, index).performClick();
        click(page, R.id.withdraw);
        // Only the latest toast is checked, so each call must raise a toast of its own.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static void later(long millis) {
        // Moves the main looper's clock forward so delayed posts, such as the step after a WeChat
        // sign-in, run; settle then finishes their requests.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        TestSupport.settle();
    }

    private static void back(Activity page) {
        // A full press, down then up, as a hardware key sends it.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void itemsShowFromTheConfigAndSelectingOneShowsItsConditions() {
        Activity page = openWithdraw();
        assertEquals("12.50元", text(page, R.id.cashValue));
        assertEquals("等级：5", text(page, R.id.tv_level));
        // Question-mark count 3, no red packet yet: only 0.3 shows its amount, and only it has the corner mark.
        assertEquals("0.3元", cell(page, 0).getText().toString());
        assertEquals("???元", cell(page, 1).getText().toString());
        assertEquals(View.VISIBLE, row(page, 0).findViewById(R.id.itemStatus1).getVisibility());
        assertEquals(View.GONE, row(page, 0).findViewById(R.id.itemStatus2).getVisibility());
        assertTrue(cell(page, 0).isSelected());
        assertEquals("0.3元提现说明：", text(page, R.id.withdrawCondtionTitle));
        assertEquals("余额满足即可提现", text(page, R.id.withdrawCondtionInfo));

        // A locked item's rule shows the current red packet count, which is 0 after a fresh start.
        cell(page, 1).performClick();
        assertTrue(cell(page, 1).isSelected());
        assertEquals("???元提现说明：", text(page, R.id.withdrawCondtionTitle));
        assertEquals("累计领取3个红包即可解锁\n【当前领取】：0个", text(page, R.id.withdrawCondtionInfo));
    }

    @Test
    public void anUnboundUserBindsThroughTheWeChatPanelThenWithdraws() {
        Activity page = openWithdraw();
        // Pressing withdraw while unbound opens the WeChat panel instead of sending anything.
        click(page, R.id.withdraw);
        assertTrue(shown(page, R.id.wxLoginSpan));
        // With the privacy box unchecked, the sign-in is refused locally and the panel stays open.
        click(page, R.id.wxLoginBtn);
        assertEquals("请勾选阅读隐私政策及用户协议后进行微信登录", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(page, R.id.wxLoginSpan));

        // WeChat refuses: its message, still unbound.
        WxSignIn.refuse = true;
        ((CheckBox) page.findViewById(R.id.wxLoginPrivacy)).setChecked(true);
        click(page, R.id.wxLoginBtn);
        assertEquals("微信授权失败", ShadowToast.getTextOfLatestToast());
        assertFalse(XSBusiSdk.isWXBind());

        WxSignIn.refuse = false;
        // Withdraw opens the panel again; after the bind, the withdrawal goes on by itself with
        // "n":1 in its body.
        click(page, R.id.withdraw);
        click(page, R.id.wxLoginBtn);
        later(500);
        assertTrue(XSBusiSdk.isWXBind());
        assertFalse(shown(page, R.id.wxLoginSpan));
        assertTrue(lastBody("withdraw").contains("\"n\":1"));
        assertTrue(shown(page, R.id.witdrawResultSpan));
        assertEquals("恭喜成功提现0.3元", text(page, R.id.rewardText));
    }

    @Test
    public void withdrawChecksToastTheFirstUnmetCondition() {
        Activity page = openWithdraw("xigua/rewardExplain/v1", CONFIG, "base/user/info", BOUND);
        // Index 4 is 1000 (balance short), 2 is 500 (login days) and 3 is 100 (level); each is
        // refused before any request is sent.
        withdraw(page, 4, "账户余额不足");
        withdraw(page, 2, "提现须满足登录天数条件");
        withdraw(page, 3, "提现须满足用户等级条件");
        assertEquals(0, sent("withdraw"));
    }

    @Test
    public void the300ItemAsksForAPhoneNumberAndGoesOnWithIt() {
        Activity page = openWithdraw("xigua/rewardExplain/v1", CONFIG, "base/user/info", BOUND,
                "withdraw", "{\"code\":\"0\",\"msg\":\"提现成功\",\"data\":{\"balance\":\"300.00\"}}");
        cell(page, 1).performClick();
        click(page, R.id.withdraw);
        EditText phone = page.findViewById(R.id.withdrawTip300Phone);
        // Ten digits are refused; the phone field belongs to the overlay that appears once the 300
        // item is pressed.
        phone.setText("1380013800");
        click(page, R.id.withdrawTip300Btn);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("withdraw"));

        phone.setText("13800138000");
        click(page, R.id.withdrawTip300Btn);
        // Once the number is accepted, the overlay leaves the page, WithdrawServiceV5 keeps the
        // number and sends it with the withdrawal, and the cash value shows the reply's balance.
        assertNull(page.findViewById(R.id.withdrawTip300Phone));
        assertEquals("13800138000", ServiceManager.getService(WithdrawServiceV5.class).getPhoneNum());
        assertTrue(lastBody("withdraw").contains("\"phone\":\"13800138000\""));
        assertEquals("恭喜成功提现300元", text(page, R.id.rewardText));
        assertEquals("300.00元", text(page, R.id.cashValue));
    }

    @Test
    public void moreWdListsAmountsAndPumpkinsAndAPumpkinWithdrawalTakesItsCount() throws Exception {
        Activity page = openWithdraw("base/init/config", moreWdConfig(), "base/user/info", BOUND);
        RecyclerView amounts = page.findViewById(R.id.rv_amount_list);
        RecyclerView balls = page.findViewById(R.id.rv_ball_list);
        // Sample config: five amount items and six pumpkin items; the second pumpkin item pays 0.5
        // yuan for 3 pumpkins.
        assertEquals(5, amounts.getChildCount());
        assertEquals(6, balls.getChildCount());
        assertEquals("0.5元", ((TextView) balls.getChildAt(1).findViewById(R.id.tv_amount)).getText().toString());
        assertEquals("3个", ((TextView) balls.getChildAt(1).findViewById(R.id.tv_tip)).getText().toString());
        assertEquals("0.3元提现说明：", text(page, R.id.tv_amount_condition_title));

        // The fourth amount is 1000, above the 600 balance, so the balance toast shows.
        amounts.getChildAt(3).performClick();
        assertEquals("1000元提现说明：", text(page, R.id.tv_amount_condition_title));
        click(page, R.id.withdraw);
        assertEquals("账户余额不足，观看视频领取红包可获得更多现金奖励", ShadowToast.getTextOfLatestToast());

        // Picking a pumpkin item hides the amount conditions and shows its own, with the current
        // count of 0.
        balls.getChildAt(1).performClick();
        assertFalse(shown(page, R.id.ll_amount_conditions));
        assertEquals("【提现条件】：消耗3个南瓜可提现\n【当前数量】：0个", text(page, R.id.tv_ball_condition_info));
        click(page, R.id.withdraw);
        assertEquals("南瓜数量不足，请继续合成", ShadowToast.getTextOfLatestToast());

        // Four pumpkins are added and the withdrawal takes three: 4 - 3 leaves 1, both in the SDK
        // and on the page.
        for (int i = 0; i < 4; i++) {
            ServiceManager.getService(RedPacketServiceV3.class).add2048Count();
        }
        // A lucky-draw chance won meanwhile shows when the page refreshes after the withdrawal.
        ServiceManager.getService(LuckDrawServiceV3.class).onScore(10);
        TestSupport.settle();
        click(page, R.id.withdraw);
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.luckyDrawNowTip)).getChildCount());
        assertTrue(lastBody("withdraw").contains("\"n\":102"));
        assertEquals("恭喜成功提现0.5元", text(page, R.id.rewardText));
        assertEquals(1, XSBusiSdk.get2048Count());
        assertEquals("1", text(page, R.id.tv_count_2048));
    }

    @Test
    public void recordsShowTheServersListWithTheirStatusAndInfo() {
        Activity page = openWithdraw();
        click(page, R.id.withdrawRecord);
        assertTrue(shown(page, R.id.withdrawRecordSpan));
        ListView list = page.findViewById(R.id.recordList);
        // The default reply lists three records, success, failure and review, in that order.
        assertEquals(3, list.getAdapter().getCount());
        int[] icons = {R.mipmap.xrnn_ic_withdraw_success, R.mipmap.xrnn_ic_withdraw_failure, R.mipmap.xrnn_ic_withdraw_review};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(icons[i], shadowOf(row.findViewById(R.id.status).getBackground()).getCreatedFromResId());
            if (i == 1) {
                assertEquals("2026-12-02\n09:15:42", ((TextView) row.findViewById(R.id.date)).getText().toString());
                assertEquals("+0.5元", ((TextView) row.findViewById(R.id.amount)).getText().toString());
                // Clicking the failed record toasts its reason; the other two records are not
                // clicked.
                list.performItemClick(row, i, i);
            }
        }
        assertEquals("微信账户未实名认证，请实名后重新提现", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecordsErrorShowsItsMessage() throws Exception {
        Activity page = openWithdraw("base/init/config", moreWdConfig(),
                "withdraw/list", "{\"code\":\"100010\",\"msg\":\"记录查询失败\"}");
        click(page, R.id.iv_record);
        assertEquals("记录查询失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) page.findViewById(R.id.recordList)).getAdapter().getCount());
    }

    @Test
    public void theInfoDialogFollowsTheFirstBindAndClosingItResumesTheWithdrawal() {
        // An icon name that cannot load; the dialog is then expected to show the launcher icon.
        String bind = "{\"code\":\"0\",\"msg\":\"绑定成功\",\"data\":{\"nickName\":\"小明\",\"headImgUrl\":\"no-such-icon.png\"}}";
        Activity page = openWithdraw("base/user/wxBind", bind);
        click(page, R.id.withdraw);
        ((CheckBox) page.findViewById(R.id.wxLoginPrivacy)).setChecked(true);
        click(page, R.id.wxLoginBtn);
        later(500);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("小明", ((TextView) dialog.findViewById(R.id.tv_user_name)).getText().toString());
        ImageView icon = dialog.findViewById(R.id.iv_user_icon);
        // The icon is set after settle returns, so the test polls for it.
        TestSupport.waitFor(() -> icon.getDrawable() != null);
        assertEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // The withdrawal waits until the dialog closes.
        assertEquals(0, sent("withdraw"));

        dialog.findViewById(R.id.iv_confirm).performClick();
        TestSupport.settle();
        assertFalse(dialog.isShowing());
        assertEquals("恭喜成功提现0.3元", text(page, R.id.rewardText));

        // A later bind in the same run, the dialog already seen, goes straight on with the withdrawal.
        page = openWithdraw("base/user/wxBind", bind);
        // startApp clears prefs only for a new Application, and the @Before reset runs once per
        // test, so whatever marked the dialog as seen is still in place.
        click(page, R.id.withdraw);
        ((CheckBox) page.findViewById(R.id.wxLoginPrivacy)).setChecked(true);
        click(page, R.id.wxLoginBtn);
        later(500);
        assertEquals(1, sent("withdraw"));
        assertEquals("恭喜成功提现0.3元", text(page, R.id.rewardText));
    }

    @Test
    public void the300OverlayShowsOnceWhenItsConditionsHoldAndOpensTheWithdrawPage() {
        Activity main = startGame("xigua/rewardExplain/v1", CONFIG);
        WithdrawServiceV5 withdraws = ServiceManager.getService(WithdrawServiceV5.class);
        // With the default balance the 300 conditions do not hold, so no overlay is added.
        withdraws.check300Withdraw();
        TestSupport.settle();
        assertNull(main.findViewById(R.id.withdrawTip300Title));

        // onReward stores only the balance, 600.00, which is enough for the 300 item.
        ServiceManager.getService(GameDataService.class).onReward(1, "587.50", "600.00");
        ViewGroup content = main.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // Two checks add one view: the overlay shows once however often the check runs.
        withdraws.check300Withdraw();
        withdraws.check300Withdraw();
        TestSupport.settle();
        assertEquals(before + 1, content.getChildCount());
        assertEquals("300元条件达成", ((TextView) main.findViewById(R.id.withdrawTip300Title)).getText().toString());

        // Its button removes the overlay and starts WithdrawActivity.
        main.findViewById(R.id.withdrawTip300Btn).performClick();
        assertEquals(before, content.getChildCount());
        assertEquals(WithdrawActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backClosesRecordsThenTheSuccessPanelThenTheWeChatPanel() {
        Activity page = openWithdraw();
        click(page, R.id.withdraw);
        // The result panel is made visible by hand so that all three overlays are open together.
        page.findViewById(R.id.witdrawResultSpan).setVisibility(View.VISIBLE);
        click(page, R.id.withdrawRecord);
        int[] overlays = {R.id.withdrawRecordSpan, R.id.witdrawResultSpan, R.id.wxLoginSpan};
        // After back number i, the overlays with an index above i remain and the page keeps
        // running; i = 0 closes only the records.
        for (int i = 0; i < overlays.length; i++) {
            back(page);
            for (int j = 0; j < overlays.length; j++) {
                assertEquals(j > i, shown(page, overlays[j]));
            }
            assertFalse(page.isFinishing());
        }
        // With every overlay closed, back finishes the page.
        back(page);
        assertTrue(page.isFinishing());
    }
}

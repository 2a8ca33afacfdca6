/*
 * Exercises the lucky draw from end to end: score thresholds that grant chances, chance tips and
 * vouchers on the withdraw page, the wheel view, and the messages sent to the game. The game side
 * is heard by capturing System.out, where bridge calls show up as window.XSSdkCallback(...) text.
 * The fake server in TestSupport supplies replies, including a shifted server time. draw presses
 * the start cell and ticks the looper until the result shows or the wheel is detached, and
 * stoppedOn reads the reward tagged on the selected cell. Time moves two ways: the main looper for
 * UI timers, and serverTimePasses for expiry checked against server time.
 */
package com.valrera.android.sdk.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrera.android.TestSupport;
import com.valrera.android.sdk.MainActivity;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.WithdrawActivity;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.module.LuckDrawReward;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.service.TimeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lucky-draw chances, the wheel and its vouchers, as the game and the withdraw page use them.
 */
@RunWith(RobolectricTestRunner.class)
public class LuckyDrawTest {
    /**
     * A successful draw reply for a cash reward: rewardType 1, value 0.88 and a new balance of
     * 13.38, which the cash test expects on the page as '13.38元'.
     */
    private static final String CASH = "{\"code\":\"0\",\"msg\":\"恭喜中奖\",\"data\":"
            + "{\"rewardId\":1,\"rewardType\":1,\"rewardValue\":\"0.88\",\"balance\":\"13.38\"}}";

    /**
     * Collects everything printed during a test; game callbacks are matched against it as text.
     */
    private final ByteArrayOutputStream game = new ByteArrayOutputStream();
    private PrintStream stdout;

    @Before
    public void hearTheGame() {
        stdout = System.out;
        // The autoflush flag pushes each printed line into the buffer without an explicit flush.
        System.setOut(new PrintStream(game, true));
    }

    @After
    public void restore() {
        // Puts the real stream back so that later tests and the runner print normally.
        System.setOut(stdout);
    }

    private static LuckDrawServiceV3 luck() {
        return ServiceManager.getService(LuckDrawServiceV3.class);
    }

    private static int chances() {
        String[] chances = XSBusiSdk.getLuckyDrawChance();
        // getLuckyDrawChance gives null when there are no chances, and that case counts as 0.
        return chances == null ? 0 : chances.length;
    }

    private static void later(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    // The server's clock moves on: its next reply carries a time that much later.
    private static void serverTimePasses(long millis) {
        // Reads the SDK's current server time and answers the next user-info request with a
        // timeStamp millis later. The amount is echoed unchanged so that only the clock moves.
        // checkConfigUpdate then makes the SDK ask again, and settle lets the reply land.
        long now = ServiceManager.getService(TimeService.class).getCurrentTime();
        TestSupport.server().respond("base/user/info", "{\"code\":\"0\",\"timeStamp\":" + (now + millis)
                + ",\"data\":{\"amount\":\"" + XSBusiSdk.getUserAmount() + "\"}}");
        ServiceManager.getService(GameDataService.class).checkConfigUpdate();
        TestSupport.settle();
    }

    private static Activity startGame() {
        TestSupport.startApp();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Activity openWithdrawPage() {
        XSBusiSdk.openWithdraw();
        // openWithdraw only records a started intent, so the page is built here from that intent
        // to bring it up.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity page = Robolectric.buildActivity(WithdrawActivity.class, intent).setup().get();
        TestSupport.settle();
        return page;
    }

    /**
     * Returns the first LuckydrawView directly under content, or null when no wheel is shown.
     */
    private static LuckydrawView wheel(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof LuckydrawView) {
                return (LuckydrawView) content.getChildAt(i);
            }
        }
        return null;
    }

    // Presses start and lets the wheel spin until it shows its result or closes.
    private static void draw(LuckydrawView wheel) {
        // Lets one second of pending looper tasks run before the start cell, luckyItem4, is
        // pressed.
        later(1000);
        wheel.findViewById(R.id.luckyItem4).performClick();
        // Polls in 100 ms steps for at most 150 rounds, about 15 seconds of looper time. It stops
        // early once the result panel is visible or the wheel has left the view tree, as happens
        // after a failed draw.
        for (int i = 0; i < 150 && wheel.getParent() != null
                && wheel.findViewById(R.id.drawResultSpan).getVisibility() != View.VISIBLE; i++) {
            later(100);
            TestSupport.settle();
        }
    }

    // The reward of the cell the wheel stopped on.
    private static LuckDrawReward stoppedOn(LuckydrawView wheel) {
        // The eight outer cells; luckyItem4 is the start cell and is left out.
        int[] cells = {R.id.luckyItem0, R.id.luckyItem1, R.id.luckyItem2, R.id.luckyItem3,
                R.id.luckyItem5, R.id.luckyItem6, R.id.luckyItem7, R.id.luckyItem8};
        for (int id : cells) {
            if (wheel.findViewById(id).isSelected()) {
                // Each cell carries its LuckDrawReward as its view tag, and the selected cell is
                // where the wheel stopped.
                return (LuckDrawReward) wheel.findViewById(id).getTag();
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scoreThresholdsFollowTheLuckyDrawRules() {
        TestSupport.startApp();
        // Rules [1,2] step 10 and [3,-1] step 20: thresholds 10, 20, 40, 60, 80...
        int[] scores = {9, 1, 9, 1, 19, 1, 20};
        int[] expected = {0, 1, 1, 2, 2, 3, 4};
        for (int i = 0; i < scores.length; i++) {
            luck().onScore(scores[i]);
            assertEquals("after score " + luck().getScore(), expected[i], chances());
        }
        // With a total of 60, the next threshold is 80.
        assertEquals(80, XSBusiSdk.getNextDrawScore());
        // A jump past several thresholds grants one chance.
        luck().onScore(100);
        // Adding 100 to 60 passes several thresholds, yet the count rises only from 4 to 5.
        assertEquals(5, chances());
        assertEquals(100, XSBusiSdk.getNextDrawScore());
    }

    @Test
    public void aChanceShowsOnTheWithdrawPageAndGoesWhenItExpires() {
        startGame();
        luck().onScore(10);
        TestSupport.settle();
        // A new chance is announced to the game under 'luckydraw_tips' with an empty JSON object.
        assertTrue(game.toString().contains("window.XSSdkCallback('luckydraw_tips','{}')"));
        ViewGroup tips = openWithdrawPage().findViewById(R.id.luckyDrawNowTip);
        assertEquals(1, tips.getChildCount());
        // The tip counts down a ten-minute chance. The regex accepts 10:00 or any 09:5x, so a few
        // seconds already spent do not fail it.
        assertTrue(text(tips, R.id.tipInfo).matches("本次抽奖机会即将失效，剩余(10:00|09:5\\d)分"));

        // Ten minutes of server time plus one second on the looper remove the tip, and no chance
        // is left.
        serverTimePasses(10 * 60 * 1000);
        later(1000);
        assertEquals(0, tips.getChildCount());
        assertNull(XSBusiSdk.getLuckyDrawChance());
    }

    @Test
    public void aTipDrawKeepsAVoucherAndACashDrawUpdatesThePage() {
        startGame();
        // These two scores leave two chances, made one server second apart; after one draw,
        // chances() reads 1.
        luck().onScore(20);
        serverTimePasses(1000);
        luck().onScore(10);
        Activity page = openWithdrawPage();
        ViewGroup tips = page.findViewById(R.id.luckyDrawNowTip);
        // Pressing the first tip's button opens the wheel over the withdraw page.
        tips.getChildAt(0).findViewById(R.id.tipOp).performClick();
        LuckydrawView wheel = wheel(page);
        draw(wheel);
        assertEquals("获得提现机会", text(wheel, R.id.rewardText));
        assertEquals("50元", text(wheel, R.id.rewardTip));
        // The stopped cell is rewardType 2 with its own value '0', while the voucher kept in the
        // reward list holds 50, matching the '50元' tip.
        assertEquals(2, stoppedOn(wheel).rewardType);
        assertEquals("0", stoppedOn(wheel).rewardValue);
        LuckDrawReward voucher = XSBusiSdk.getLuckyDrawRewards().get(0);
        assertEquals("50", voucher.rewardValue);
        // The voucher expires about ten minutes after the current server time, within a 10 s
        // tolerance.
        assertEquals(10 * 60 * 1000, voucher.expireTimeStamp - ServiceManager.getService(TimeService.class).getCurrentTime(), 10 * 1000);
        // Winning a voucher also sends 'withdraw_redot' to the game.
        assertTrue(game.toString().contains("window.XSSdkCallback('withdraw_redot',"));
        // Closing the wheel detaches it; the page still shows one tip, for the chance that is
        // left.
        wheel.findViewById(R.id.rewardOp).performClick();
        assertNull(wheel.getParent());
        assertEquals(1, tips.getChildCount());
        assertEquals(1, chances());

        // From here on, the draw endpoint answers with CASH.
        TestSupport.server().respond("xigua/receive/v1", CASH);
        later(1000);
        tips.getChildAt(0).findViewById(R.id.tipOp).performClick();
        wheel = wheel(page);
        draw(wheel);
        assertEquals("获得现金奖励", text(wheel, R.id.rewardText));
        assertEquals(1, stoppedOn(wheel).rewardType);
        wheel.findViewById(R.id.rewardOp).performClick();
        // The page shows the balance from the CASH reply, 13.38, not the value of 0.88 added to an
        // earlier amount.
        assertEquals("13.38元", ((TextView) page.findViewById(R.id.cashValue)).getText().toString());
        // The last chance is spent, so no tip remains.
        assertEquals(0, tips.getChildCount());

        // The voucher is dropped once its ten minutes are over.
        serverTimePasses(10 * 60 * 1000);
        // Ten more server minutes after the voucher was won, the voucher list comes back as an
        // empty JSON array.
        assertEquals("[]", luck().getLuckyWithdrawList());
    }

    @Test
    public void aVoucherTipAnswersOnceTheUserIsBound() {
        Activity main = startGame();
        luck().onScore(10);
        // Opens the wheel the way the game does, over the main activity rather than the withdraw
        // page.
        LuckydrawView.showLuckyDraw();
        draw(wheel(main));
        ViewGroup vouchers = openWithdrawPage().findViewById(R.id.luckyWithdrawList);
        later(1000);
        // The voucher won above is the first entry in the page's voucher list; one second lets the
        // list fill before its button is pressed.
        vouchers.getChildAt(0).findViewById(R.id.tipOp).performClick();
        TestSupport.settle();
        // Pressing the voucher leaves the user bound and gives exactly one toast, the low-balance
        // message.
        assertTrue(XSBusiSdk.isWXBind());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("账户余额不足\n观看视频领取红包可获得更多现金奖励。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedDrawShowsItsMessageAndClosesTheWheel() {
        Activity main = startGame();
        // A draw reply with a non-zero code: the wheel closes, the server's msg is shown as a
        // toast, and the chance is not spent, so one remains.
        TestSupport.server().respond("xigua/receive/v1", "{\"code\":\"100012\",\"msg\":\"今日抽奖次数已用完\"}");
        luck().onScore(10);
        LuckydrawView.showLuckyDraw();
        LuckydrawView wheel = wheel(main);
        draw(wheel);
        assertNull(wheel.getParent());
        assertEquals("今日抽奖次数已用完", ShadowToast.getTextOfLatestToast());
        assertEquals(1, chances());
    }

    @Test
    public void theGamesWayInDrawsTheOldestChance() {
        Activity main = startGame();
        luck().onScore(10);
        serverTimePasses(1000);
        luck().onScore(10);
        // Index 0 holds the newest chance. After the game's draw only that one is left, so the
        // draw used the older chance.
        String newest = XSBusiSdk.getLuckyDrawChance()[0];
        LuckydrawView.showLuckyDraw();
        LuckydrawView wheel = wheel(main);
        draw(wheel);
        assertEquals("获得提现机会", text(wheel, R.id.rewardText));
        assertArrayEquals(new String[]{newest}, XSBusiSdk.getLuckyDrawChance());

        // With no tip to hand the voucher to, its button opens the withdraw page.
        wheel.findViewById(R.id.rewardOp).performClick();
        // The next started activity is the withdraw page.
        assertEquals(WithdrawActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configAndResultsGoToTheGameAndNoConfigMeansNoWheel() {
        Activity main = startGame();
        luck().getLuckDrawConfigs();
        // A draw with id 1 and no callback; its result still reaches the game as 'lucky_result'.
        luck().luckDraw(1, null);
        TestSupport.settle();
        String heard = game.toString();
        assertTrue(heard.contains("window.XSSdkCallback('luckydraw_config','[{"));
        assertTrue(heard.contains("\"rewardValue\":\"5.88\""));
        assertTrue(heard.contains("window.XSSdkCallback('lucky_result','{\"code\":\"0\""));

        // Removing the saved config and restarting with a failed configs fetch leaves no draw
        // config. showLuckyDraw then only shows a toast and adds no wheel.
        RuntimeEnvironment.getApplication().getSharedPreferences("xsbusi_data", 0).edit().remove("config_LuckDrawServiceV3").commit();
        TestSupport.startApp("dtbsf/configs/v2", "{\"code\":\"500\",\"msg\":\"维护中\"}");
        LuckydrawView.showLuckyDraw();
        assertEquals("读取抽奖配置失败，请稍后重试。", ShadowToast.getTextOfLatestToast());
        assertNull(wheel(main));

        // With no config saved either, the game hears of it once the update brings it.
        game.reset();
        // With the configs request answered again, one more getLuckDrawConfigs call is made.
        TestSupport.server().reset();
        luck().getLuckDrawConfigs();
        TestSupport.settle();
        // split with limit -1 keeps trailing pieces, so a length of 2 means 'luckydraw_config' was
        // sent exactly once since the reset.
        assertEquals(2, game.toString().split("'luckydraw_config'", -1).length);
    }
}

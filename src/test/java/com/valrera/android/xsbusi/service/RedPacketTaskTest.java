/*
 * Robolectric tests that drive the red-packet, task and withdraw services and the reward toasts
 * and popup the way the game does, and check what comes back. Everything printed to stdout is
 * captured, and the lines of the form window.XSSdkCallback('action','json') are parsed as the
 * game's messages; the request bodies recorded by TestSupport's server show what the server was
 * asked. start() restarts the app with canned server replies, given in each call here as path/body
 * pairs. The captured output is not cleared by a restart, so message indices keep counting up
 * within one test, while request lists begin again at each start.
 */
package com.valrera.android.xsbusi.service;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valrera.android.TestSupport;
import com.valrera.android.sdk.MainActivity;
import com.valrera.android.sdk.R;
import com.valrera.android.sdk.mediation.msdk.GMAdID;
import com.valrera.android.sdk.view.ForecastToast;
import com.valrera.android.sdk.view.RewardPopup2;
import com.valrera.android.sdk.view.RewardToast;
import com.valrera.android.stubs.AdNetwork;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusiSdk;
import com.valrera.android.xsbusi.module.RedPacketConfigResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Red packets, tasks and pumpkins as the game asks for them, heard back as the game hears them.
 */
@RunWith(RobolectricTestRunner.class)
public class RedPacketTaskTest {
    /**
     * A server reply with code "500" and a message; a call answered with it counts as refused, as
     * the pumpkin and packet-target tests check.
     */
    private static final String ERROR = "{\"code\":\"500\",\"msg\":\"维护中\"}";
    /**
     * Holds all stdout for the whole test, across restarts, which is why got() indices run on
     * after start() is called again.
     */
    private final ByteArrayOutputStream game = new ByteArrayOutputStream();
    private PrintStream stdout;

    /**
     * Redirects stdout with autoflush and UTF-8, so each callback line is in the buffer at once
     * and its Chinese text decodes in sent().
     */
    @Before
    public void listenAsTheGame() throws Exception {
        stdout = System.out;
        System.setOut(new PrintStream(game, true, "UTF-8"));
    }

    /**
     * AdNetwork's settings are static and outlive the test, so they are set back to what the next
     * test expects: ads fill and watching one takes 30 seconds.
     */
    @After
    public void tearDown() {
        System.setOut(stdout);
        AdNetwork.noFill = false;
        AdNetwork.watchSeconds = 30;
    }

    // The app started afresh with no ad cached or played, its main activity up and its preloads done.
    private static Activity start(String... replies) throws Exception {
        TestSupport.startApp(replies);
        // setup() takes the activity through create, start and resume; the two idle seconds then
        // let the preloads run.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pass(2);
        return main;
    }

    private static void pass(int seconds) {
        // Advances the main looper's clock by the given time, running every task posted to fall
        // due within it, and then lets TestSupport settle the rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        TestSupport.settle();
    }

    private static RedPacketServiceV3 red() {
        return ServiceManager.getService(RedPacketServiceV3.class);
    }

    // What the game got for the action, in order.
    private List<JSONObject> sent(String action) {
        List<JSONObject> list = new ArrayList<>();
        String prefix = "window.XSSdkCallback('" + action + "','";
        for (String line : new String(game.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
            // The arguments are quoted in single quotes and escaped with backslashes; stripping
            // the prefix and the trailing "')" and dropping each escaping backslash gives plain
            // JSON, so {\"code\":0} becomes {"code":0}.
            if (line.startsWith(prefix) && line.endsWith("')")) {
                list.add(JSON.parseObject(line.substring(prefix.length(), line.length() - 2).replaceAll("\\\\(.)", "$1")));
            }
        }
        return list;
    }

    // The n-th message of the action the game got, once it has come.
    private JSONObject got(String action, int n) {
        // n counts from 1 and spans the whole test, so got(action, 2) waits for the second message
        // ever sent for that action.
        TestSupport.waitFor(() -> sent(action).size() >= n);
        return sent(action).get(n - 1);
    }

    // The bodies the server got for the action since the app started.
    private static List<JSONObject> requests(String action) {
        List<JSONObject> list = new ArrayList<>();
        for (String[] request : TestSupport.server().getRequests()) {
            // Each recorded request is read as its path followed by its body.
            if (request[0].equals(action)) {
                list.add(JSON.parseObject(request[1]));
            }
        }
        return list;
    }

    // The next packet's config.
    private JSONObject packet() {
        // The index is taken before asking, so got() waits for this reply and not for an earlier
        // config.
        int n = sent("redpacket_config").size() + 1;
        red().getWinRewardConfig();
        return got("redpacket_config", n).getJSONObject("config");
    }

    private static String toastText(int... ids) {
        View view = ShadowToast.getLatestToast().getView();
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // Each text is followed by '|', so two ids give "first|second|" and a view that is
            // missing or empty still shows in the result.
            text.append(((TextView) view.findViewById(id)).getText()).append('|');
        }
        return text.toString();
    }

    /**
     * With one type-1 rule of rate 4, a report of 1 leaves the game at progress 3. In the first
     * run the TV config reply carries null data, so the packet fails with a message instead of a
     * config.
     */
    @Test
    public void reportsCountDownToAPacketForTheGame() throws Exception {
        String init = TestSupport.initConfig("combineRules", JSON.parse("[{\"times\":[0,-1],\"type\":1,\"rate\":4}]"), "bScore", new int[]{1, 2});
        start("base/init/config", init, "base/tv/config/v4", "{\"code\":\"0\",\"msg\":\"成功\",\"data\":null}");
        red().reportSynthetic(1);
        assertEquals(3, got("redpacket_progress", 1).getIntValue("progress"));
        red().reportSynthetic(1);
        assertEquals("红包配置读取失败", got("redpacket_config", 1).getString("msg"));

        start("base/init/config", init);
        red().reportSynthetic(0);
        assertEquals(4, got("redpacket_progress", 2).getIntValue("progress"));
        assertEquals(1, sent("redpacket_config").size());
        red().reportSynthetic(1);
        JSONObject packet = got("redpacket_config", 2).getJSONObject("config");
        assertEquals(0, got("redpacket_progress", 3).getIntValue("progress"));
        assertEquals(7, packet.getIntValue("realSource"));
        assertEquals(3, packet.getIntValue("redUIType"));
        assertTrue(packet.getBooleanValue("hasExtraRewardv2") && packet.getBooleanValue("isFullVideo"));
        // A further report right after a packet has been drawn brings no second config, and the
        // server has heard just one gate report in this run.
        red().reportSynthetic(1);
        TestSupport.settle();
        assertEquals(2, sent("redpacket_config").size());
        assertEquals(1, requests("xigua/gate/reportV1").size());

        start("base/init/config", init);
        // A report of 9 draws a packet of another kind at once (source 1, UI type 5), and the gate
        // report sent for it carries gate number 2.
        red().reportSynthetic(9);
        packet = got("redpacket_config", 3).getJSONObject("config");
        assertEquals(1, packet.getIntValue("realSource"));
        assertEquals(5, packet.getIntValue("redUIType"));
        assertEquals(2, requests("xigua/gate/reportV1").get(0).getIntValue("gateNumber"));
    }

    /**
     * Ads take 30 seconds by default, so pass(31) covers a whole video. The first packet pays
     * straight away with reward type 0.
     */
    @Test
    public void claimsPlayTheVideoFirstAndPayWhatItEarned() throws Exception {
        String init = TestSupport.initConfig("fullVideo", 2, "adCD", 60);
        start("base/init/config", init);
        red().getRedPacketReward(packet().getString("configId"), false, null);
        JSONObject paid = got("redpacket_got", 1);
        assertEquals(0, paid.getIntValue("code"));
        assertEquals(0.66f, paid.getFloatValue("value"), 0);
        assertEquals(0, requests("xigua/gate/rewardV1").get(0).getIntValue("rewardType"));
        assertEquals("13.16", XSBusiSdk.getUserAmount());
        assertEquals(1, red().getSUCCCOUNT());

        // A 9-second ad, claimed twice before it ends, is paid once and flagged as no video, so
        // the server hears three rewards over the three packets.
        AdNetwork.watchSeconds = 9;
        String fullVideo = packet().getString("configId");
        red().getRedPacketReward(fullVideo, false, null);
        red().getRedPacketReward(fullVideo, false, null);
        pass(10);
        assertFalse(got("redpacket_got", 2).getBooleanValue("isVideo"));
        assertEquals(0, requests("xigua/gate/rewardV1").get(1).getIntValue("rewardType"));

        AdNetwork.watchSeconds = 30;
        String rewardVideo = packet().getString("configId");
        // A claim on the next packet within the 60-second ad cooldown gives code -3; once the
        // cooldown has passed, the same claim plays the video and pays with reward type 1.
        red().getRedPacketReward(rewardVideo, false, null);
        assertEquals(-3, got("redpacket_got", 3).getIntValue("code"));
        pass(60);
        red().getRedPacketReward(rewardVideo, false, null);
        pass(31);
        assertTrue(got("redpacket_got", 4).getBooleanValue("isVideo"));
        assertEquals(1, requests("xigua/gate/rewardV1").get(2).getIntValue("rewardType"));
        assertEquals(3, requests("xigua/gate/rewardV1").size());

        red().getRedPacketReward("no-such-packet", false, null);
        assertEquals("未找到红包配置", got("redpacket_got", 5).getString("msg"));

        // With no fill the claim ends in code -2 and the server is never asked to pay.
        AdNetwork.noFill = true;
        start("base/init/config", init);
        red().getRedPacketReward(packet().getString("configId"), false, null);
        pass(2);
        assertEquals(-2, got("redpacket_got", 6).getIntValue("code"));
        assertEquals(0, requests("xigua/gate/rewardV1").size());
    }

    @Test
    public void toastsTellTheBalanceBandAndThePopupFades() throws Exception {
        // A balance of 350 comes from the user-info reply; after five pumpkins the toast switches
        // from the pumpkin count to the amount still to earn.
        start("base/user/info", "{\"code\":\"0\",\"data\":{\"amount\":\"350\"}}");
        ForecastToast.showRewardToast();
        assertEquals("今日再合成5个南瓜|即可微信提现300元|", toastText(R.id.rewardTip1, R.id.rewardTip2));
        for (int i = 1; i <= 5; i++) {
            red().add2048Count();
            got("synthetic_count", i);
        }
        ForecastToast.showRewardToast();
        assertEquals("再赚150.0元|可提现500.0元|", toastText(R.id.rewardTip1, R.id.rewardTip2));

        // Without the user-info reply the toast shows 287.50 still to earn of 300, and the text
        // after "打款申请已提交" is one of three possible lines, so any of them passes.
        Activity main = start();
        ForecastToast.showRewardToast();
        assertTrue(Arrays.asList("打款申请已提交|", "请再次核对收款信息 |", "距离提现更近一步|").contains(toastText(R.id.rewardTip1)));
        RewardToast.showRewardToast(false);
        assertEquals("再赚287.50元\n可提现300元|", toastText(R.id.rewardTip));
        RewardToast.showRewardToast(3);
        assertEquals("预估再领3个红包\n可微信提现|", toastText(R.id.rewardTip));

        RewardPopup2.showRewardPopup(1, 0.66f);
        ViewGroup content = main.findViewById(android.R.id.content);
        // The popup is taken to be the last view added to the content frame, and after two seconds
        // it is no longer attached.
        View popup = content.getChildAt(content.getChildCount() - 1);
        assertEquals("+0.66 元", ((TextView) popup.findViewById(R.id.double_reward_tv)).getText().toString());
        pass(2);
        assertNull(popup.getParent());
    }

    /**
     * Claiming task 1 a second time reaches neither the game nor the server, so task 2, watched
     * through its video, is the second result and the second draw.
     */
    @Test
    public void tasksShowPayOnceAndStayClaimedTheSameDay() throws Exception {
        start();
        TaskService tasks = ServiceManager.getService(TaskService.class);
        assertEquals(3, JSON.parseArray(tasks.getTaskListData()).size());
        tasks.getTaskInfo(1);
        assertEquals("0.30", got("task_show_info", 1).getString("amount"));

        tasks.getTaskReward(1, false);
        assertEquals(0, got("task_reward_result", 1).getIntValue("code"));
        tasks.getTaskReward(1, false);
        tasks.getTaskReward(2, true);
        pass(31);
        assertEquals(0, got("task_reward_result", 2).getIntValue("code"));
        assertEquals(2, sent("task_reward_result").size());
        List<JSONObject> draws = requests("xigua/commonTask/redPackDraw");
        assertEquals(2, draws.size());
        assertEquals(0, draws.get(0).getIntValue("rewardType"));
        assertEquals(1, draws.get(1).getIntValue("rewardType"));
        assertEquals("12.80", XSBusiSdk.getUserAmount());

        // After a restart on the same day, task 2 stays claimed and no draw is sent; its
        // achievement packet (source 1006) pays 0.5 through a separate endpoint instead.
        start();
        ServiceManager.getService(TaskService.class).getTaskReward(2, false);
        TestSupport.settle();
        assertEquals(0, requests("xigua/commonTask/redPackDraw").size());

        RedPacketConfigResult[] offered = new RedPacketConfigResult[1];
        red().getAchiveTaskRewardConfig(2, result -> offered[0] = result);
        TestSupport.waitFor(() -> offered[0] != null);
        assertEquals(1006, offered[0].config.source);
        red().getRedPacketReward(offered[0].config.configId, false, null);
        assertEquals(0.5f, got("redpacket_got", 1).getFloatValue("value"), 0);
        assertEquals(2, requests("xigua/redpack/task/reward").get(0).getIntValue("taskId"));
        assertEquals("13.00", XSBusiSdk.getUserAmount());

        // The server's next day brings a new list, with its tasks to claim again.
        start("xigua/commonTask/redPackList", "{\"code\":\"0\",\"msg\":\"成功\",\"timeStamp\":"
                + (System.currentTimeMillis() + 24 * 3600 * 1000L) + ",\"data\":[{\"taskId\":1,\"status\":0},{\"taskId\":4,\"status\":0}]}");
        // A server timestamp one day ahead gives a new list of two tasks, and task 1 can be
        // claimed again.
        tasks = ServiceManager.getService(TaskService.class);
        assertEquals(2, JSON.parseArray(tasks.getTaskListData()).size());
        assertTrue(tasks.hasTaskReward(1));
    }

    /**
     * The bubble counts five pumpkins down to four after one is accepted; a second pumpkin that
     * the server refuses is still reported but not counted.
     */
    @Test
    public void pumpkinsCountOnlyWhatTheServerTookAndDriveBubbleAndRedDot() throws Exception {
        start("base/user/info", "{\"code\":\"0\",\"data\":{\"amount\":\"350\"}}");
        WithdrawServiceV5 withdraw = ServiceManager.getService(WithdrawServiceV5.class);
        assertEquals("5", JSON.parseObject(withdraw.getGuideBubblesText()).getString("firstValue"));
        red().add2048Count();
        got("synthetic_count", 1);
        assertEquals(1, red().get2048Count());
        assertEquals(1, red().getDaily2048Count());
        JSONObject bubble = JSON.parseObject(withdraw.getGuideBubblesText());
        assertEquals(2, bubble.getIntValue("phase"));
        assertEquals("4", bubble.getString("firstValue"));

        TestSupport.server().respond("xigua/reportSpecialGateCount", ERROR);
        red().add2048Count();
        got("synthetic_count", 2);
        assertEquals(1, red().get2048Count());
        assertEquals(2, requests("xigua/reportSpecialGateCount").size());

        withdraw.checkWithdrawRedot();
        assertFalse(got("withdraw_redot", 1).getBooleanValue("isShow"));
        // The red dot shows only once the packet count is raised to 3.
        red().setSUCCCount(3);
        withdraw.checkWithdrawRedot();
        assertTrue(got("withdraw_redot", 2).getBooleanValue("isShow"));

        // After a restart with no user-info reply, the bubble goes back to phase 1 and shows the
        // amount still to earn.
        start();
        bubble = JSON.parseObject(ServiceManager.getService(WithdrawServiceV5.class).getGuideBubblesText());
        assertEquals(1, bubble.getIntValue("phase"));
        assertEquals("287.5", bubble.getString("firstValue"));
    }

    /**
     * Forced gaps alternate 2 and 3 starting from packet 0, so the extra reward falls on packets
     * 2, 2+3=5 and 5+2=7: FTFFTFT.
     */
    @Test
    public void extraRewardIsForcedAtGapsTakenFromRateInTurn() throws Exception {
        start("base/init/config", TestSupport.initConfig("forceCfgs", JSON.parse("[{\"times\":[1,-1],\"rate\":[2,3]}]")));
        StringBuilder forced = new StringBuilder();
        for (int gate = 1; gate <= 7; gate++) {
            forced.append(packet().getBooleanValue("hasExtraRewardv2") ? 'T' : 'F');
        }
        assertEquals("FTFFTFT", forced.toString());
    }

    @Test
    public void insertionAdShowsOnTheGatesOfItsBands() throws Exception {
        // Setting the count to gate-1 makes each claim the gate-th packet; waiting a whole ad
        // length after each check lets a shown interstitial close before the next gate.
        Activity main = start("base/init/config", TestSupport.initConfig("forceCfgs", new JSONArray(), "insertionConfig", "7_2,30_5"));
        StringBuilder shown = new StringBuilder();
        int claims = 0;
        for (int gate : new int[]{4, 5, 12, 15, 40}) {
            red().setSUCCCount(gate - 1);
            red().getRedPacketReward(packet().getString("configId"), false, null);
            got("redpacket_got", ++claims);
            pass(2);
            shown.append(TestSupport.onScreen(main, GMAdID.getInterAdId()) ? 'T' : 'F');
            pass(AdNetwork.watchSeconds);
        }
        assertEquals("TFTFF", shown.toString());
    }

    // Reports until one reaches zero; a packet then pending holds further reports until the server has answered.
    private int reportsToAPacket() throws Exception {
        // The private pending flag is read by reflection, since the game hears nothing when the
        // countdown reaches zero until the server answers.
        Field pending = RedPacketServiceV3.class.getDeclaredField("isRequestReward");
        pending.setAccessible(true);
        int reports = 0;
        do {
            // The cap of 10 stops a rule that never yields a packet from looping forever.
            assertTrue(reports < 10);
            red().reportSynthetic(0);
            reports++;
        } while (!pending.getBoolean(red()));
        int n = sent("redpacket_config").size() + 1;
        // This test's gate report is refused, so the pending packet ends with the refusal's
        // message and not with a config.
        assertEquals("维护中", got("redpacket_config", n).getString("msg"));
        return reports;
    }

    // Reports needed for each of the next packets, once a packet earlier has been drawn at this count.
    private Set<Integer> targets(int succCount, int packets) throws Exception {
        // The first packet only finishes the countdown already under way at this count; the
        // packets after it each start a fresh target, and the set keeps the distinct report counts
        // seen.
        red().setSUCCCount(succCount);
        reportsToAPacket();
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < packets; i++) {
            seen.add(reportsToAPacket());
        }
        return seen;
    }

    @Test
    public void packetTargetComesFromTheRuleCoveringTheCount() throws Exception {
        start("base/init/config", TestSupport.initConfig("bScore", new int[]{1}, "combineRules", JSON.parse("["
                        + "{\"times\":[0,0],\"type\":2,\"rate\":3,\"rate2\":4},{\"times\":[1,1],\"type\":2,\"rate\":2,\"rate2\":1},"
                        + "{\"times\":[2,2],\"type\":2,\"rate\":3,\"rate2\":6},{\"times\":[5,9],\"type\":1,\"rate\":7}]")),
                "xigua/gate/reportV1", ERROR);
        // For the type-2 rules, 16 draws bring out both bounds, whichever of rate and rate2 is the
        // larger: 3..4 and 1..2. At count 2 the targets stay within 3..5.
        assertEquals(new HashSet<>(Arrays.asList(3, 4)), targets(0, 16));
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), targets(1, 16));
        assertTrue(new HashSet<>(Arrays.asList(3, 4, 5)).containsAll(targets(2, 12)));
        assertEquals(new HashSet<>(Arrays.asList(2)), targets(3, 2));
    }

    @Test
    public void dailyCountsStartAgainOnTheServersNextDay() throws Exception {
        start();
        red().add2048Count();
        got("synthetic_count", 1);
        packet();
        assertEquals(1, red().getDailySUCCount());
        assertEquals(1, red().getDaily2048Count());

        // A reply dated one day ahead starts a new day: the daily packet count drops to 0 and the
        // daily pumpkin count holds only this pumpkin, while the totals keep 2 and 1.
        TestSupport.server().respond("xigua/reportSpecialGateCount",
                "{\"code\":\"0\",\"msg\":\"成功\",\"timeStamp\":" + (System.currentTimeMillis() + 24 * 3600 * 1000L) + ",\"data\":{}}");
        red().add2048Count();
        got("synthetic_count", 2);
        assertEquals(0, red().getDailySUCCount());
        assertEquals(1, red().getDaily2048Count());
        assertEquals(2, red().get2048Count());
        assertEquals(1, red().getSUCCCOUNT());
    }
}

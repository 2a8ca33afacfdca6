/*
 * Checks the SDK core through a started app: the JS bridge's escaping and pause queue, the
 * withdraw config fetch with its cache and failure path, server errors on withdrawals, init-config
 * rules and the user balance. Asynchronous facade calls become plain returns through helpers. Each
 * helper stores the callback's value in a one-element array and waits in TestSupport.waitFor until
 * it is set. Server replies are scripted as endpoint and body pairs given to TestSupport.startApp,
 * and one test reads the requests the fake server logged.
 */
package com.valrera.android.xsbusi;

import com.valrera.android.TestSupport;
import com.valrera.android.sdk.MainActivity;
import com.valrera.android.sdk.WithdrawActivity;
import com.valrera.android.sdk.utils.WxHandler;
import com.valrera.android.xsbusi.bridge.BridgeHelper;
import com.valrera.android.xsbusi.gamemodule.WithdrawResult;
import com.valrera.android.xsbusi.module.WithdrawConfigBean;
import com.valrera.android.xsbusi.module.WithdrawItemV3;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bridge, the game's server and the SDK's facade, through the app as it starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {

    private static WithdrawResult withdraw(int itemId) {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back its result.
        WithdrawResult[] result = new WithdrawResult[1];
        XSBusiSdk.withdraw(null, itemId, r -> result[0] = r);
        TestSupport.waitFor(() -> result[0] != null);
        return result[0];
    }

    private static void bindWx() {
        boolean[] bound = new boolean[1];
        // Only success sets the flag; onWxBindError does nothing, so a failed bind never sets
        // bound.
        XSBusiSdk.wxBind(new WxHandler.WXLoginResultCallback() {
            @Override
            public void onWxBindSuccess() {
                bound[0] = true;
            }

            @Override
            public void onWxBindError(String msg) {
            }
        });
        TestSupport.waitFor(() -> bound[0]);
    }

    @Test
    public void bridgeReachesTheGameHoldsWhilePausedAndEscapes() throws Exception {
        TestSupport.startApp();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        PrintStream stdout = System.out;
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        // Printed text is encoded and read back as UTF-8, so non-ASCII payloads compare exactly.
        System.setOut(new PrintStream(game, true, "UTF-8"));
        try {
            // The payload holds it's and two backslashes. The printed call must read it\'s with
            // four backslashes, so single quotes are escaped and each backslash is doubled inside
            // the quoted JS argument.
            BridgeHelper.getBridge().XSSdkCallback("say", "{\"t\":\"it's a \\\\ path\"}");
            TestSupport.settle();
            assertTrue(game.toString("UTF-8").contains("window.XSSdkCallback('say','{\"t\":\"it\\'s a \\\\\\\\ path\"}')"));

            // While the activity is paused, bridge calls are held and not printed.
            main.pause();
            BridgeHelper.getBridge().XSSdkCallback("first", "{}");
            BridgeHelper.getBridge().XSSdkCallback("second", "{}");
            TestSupport.settle();
            assertFalse(game.toString("UTF-8").contains("first"));

            main.resume();
            TestSupport.settle();
            String received = game.toString("UTF-8");
            int first = received.indexOf("window.XSSdkCallback('first','{}')");
            // After resume both held calls come out, and first is printed before second.
            assertTrue(first >= 0 && first < received.indexOf("window.XSSdkCallback('second','{}')"));
        } finally {
            System.setOut(stdout);
        }
    }

    @Test
    public void configIsFetchedKeptAndRestoredAfterARestart() {
        TestSupport.startApp();
        WithdrawConfigBean[] got = new WithdrawConfigBean[1];
        XSBusiSdk.getNewWithdrawConfig(bean -> got[0] = bean);
        TestSupport.waitFor(() -> got[0] != null);
        // The fifth config item, at index 4, has balance 2000.
        assertEquals("2000", got[0].withdrawConfigs.get(4).balance);

        // On this restart the config fetch fails, so the 300 next-withdraw amount comes from what
        // the first run kept.
        TestSupport.startApp("xigua/rewardExplain/v1", "{\"code\":\"500\",\"msg\":\"维护中\"}");
        assertEquals(300.0, ServiceManager.getService(WithdrawServiceV5.class).hasNextWithdrawAmount(), 0);
    }

    @Test
    public void configFetchThatKeepsFailingEndsInFailOver() {
        TestSupport.startApp("xigua/rewardExplain/v1", "{\"code\":\"500\",\"msg\":\"维护中\"}");
        XSBusiSdk.openWithdraw();
        Robolectric.buildActivity(WithdrawActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        // Two rounds of two seconds give the retry timers time to run. The fetch is tried at least
        // three times before the failure toast.
        for (int i = 0; i < 2; i++) {
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            TestSupport.settle();
        }
        assertEquals("获取提现配置失败", ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.server().getRequests().stream().filter(r -> r[0].equals("xigua/rewardExplain/v1")).count() >= 3);
    }

    @Test
    public void serverErrorCodeAndUnreachableServerReachTheirHandlers() throws Exception {
        // The withdraw request is answered with server code 100008, which the facade reports as
        // result code 1006 with the server's msg.
        TestSupport.startApp("withdraw", "{\"code\":\"100008\",\"msg\":\"今日已提现\"}");
        bindWx();
        WithdrawResult result = withdraw(1);
        assertEquals("1006", result.code);
        assertEquals("今日已提现", result.msg);

        // With the server stopped the request cannot connect; the result is still 1006, and
        // refresh is false.
        TestSupport.server().stop();
        try {
            result = withdraw(1);
            assertEquals("1006", result.code);
            assertFalse(result.refresh);
        } finally {
            // Started again in finally so that the shared server is up for the next test.
            TestSupport.server().start();
        }
    }

    @Test
    public void initConfigDrivesTheNgRules() {
        TestSupport.startApp();
        RedPacketServiceV3 redPacket = ServiceManager.getService(RedPacketServiceV3.class);
        // getNgPro(1) starts at '2' and reads '5' after five add2048Count calls, while getNgPro(3)
        // reads '1'.
        assertEquals("2", redPacket.getNgPro(1));
        for (int i = 0; i < 5; i++) {
            redPacket.add2048Count();
            TestSupport.settle();
        }
        assertEquals("5", redPacket.getNgPro(1));
        assertEquals("1", redPacket.getNgPro(3));
        assertEquals(3, XSBusiSdk.getWithdraw3Limit());
        // The facade's limit equals InitConfigService's withdraw limit, which is 3 with the sample
        // config.
        assertEquals(ServiceManager.getService(InitConfigService.class).getWithdrawLimit(), XSBusiSdk.getWithdraw3Limit());
    }

    @Test
    public void balanceStartsFromTheServerAndFollowsRewardsAndWithdrawals() {
        // Scripted replies: 600.00 as the starting balance from user info, and 100.00 as the
        // balance after a withdraw.
        TestSupport.startApp("base/user/info", "{\"code\":\"0\",\"data\":{\"amount\":\"600.00\"}}",
                "withdraw", "{\"code\":\"0\",\"msg\":\"ok\",\"data\":{\"balance\":\"100.00\"}}");
        assertEquals("600.00", XSBusiSdk.getUserAmount());
        // The new balance is passed as a string and read back unchanged as 600.50.
        ServiceManager.getService(GameDataService.class).onReward(1001, "0.50", "600.50");
        assertEquals("600.50", XSBusiSdk.getUserAmount());
        bindWx();
        assertEquals("0", withdraw(3).code);
        // After a successful withdraw, the cash amount is the balance from the withdraw reply.
        assertEquals("100.00", XSBusiSdk.getCashAmount());
    }

    @Test
    public void coopTipTextsReplaceTheServersOnlyWithoutAttribution() {
        // With the channel listed as coop and attr true, the item's tip text keeps one wording.
        // Without attr, another text starting with '账户余额满足300元' takes its place.
        TestSupport.startApp("base/init/config", TestSupport.initConfig("coopChannels", new String[]{"EE_OFFICIAL"}, "attr", true));
        assertTrue(tip300().startsWith("余额满300元"));

        TestSupport.startApp("base/init/config", TestSupport.initConfig("coopChannels", new String[]{"EE_OFFICIAL"}));
        assertTrue(tip300().startsWith("账户余额满足300元"));
    }

    private static String tip300() {
        WithdrawConfigBean[] got = new WithdrawConfigBean[1];
        XSBusiSdk.getNewWithdrawConfig(bean -> got[0] = bean);
        TestSupport.waitFor(() -> got[0] != null);
        // Returns tipBar1 of the item whose balance is '300', or null when no item has that
        // balance.
        for (WithdrawItemV3 item : got[0].withdrawConfigs) {
            if ("300".equals(item.balance)) {
                return item.tipBar1;
            }
        }
        return null;
    }
}

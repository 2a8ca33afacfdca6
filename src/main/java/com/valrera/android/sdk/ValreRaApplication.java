/*
 * Runs once per process start. It stores the application for static access, gives the business
 * layer its context and starts ad mediation. It then asks each game service to refresh its config,
 * and fetches the withdraw config rather than checking it.
 */
package com.valrera.android.sdk;

import android.app.Application;

import com.valrera.android.sdk.mediation.MediationManger;
import com.valrera.android.xsbusi.ServiceManager;
import com.valrera.android.xsbusi.XSBusi;
import com.valrera.android.xsbusi.service.GameDataService;
import com.valrera.android.xsbusi.service.InitConfigService;
import com.valrera.android.xsbusi.service.LuckDrawServiceV3;
import com.valrera.android.xsbusi.service.RedPacketServiceV3;
import com.valrera.android.xsbusi.service.TaskService;
import com.valrera.android.xsbusi.service.WithdrawServiceV5;

/**
 * Starts the SDK: the ad mediation and the configs the game's jobs read.
 */
public class ValreRaApplication extends Application {
    public static Application mApplication;

    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;
        // Set before the service calls below; ChannelTools and UnityNative read XSBusi.context.
        XSBusi.context = this;
        MediationManger.initMediation(this);
        ServiceManager.getService(InitConfigService.class).checkConfigUpdate();
        ServiceManager.getService(GameDataService.class).checkConfigUpdate();
        ServiceManager.getService(RedPacketServiceV3.class).checkConfigUpdate();
        ServiceManager.getService(TaskService.class).checkConfigUpdate();
        ServiceManager.getService(LuckDrawServiceV3.class).checkConfigUpdate();
        ServiceManager.getService(WithdrawServiceV5.class).getWithdrawConfig();
    }
}

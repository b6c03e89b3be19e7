/*
 * Drives the SDK the way a game would, inside one Robolectric run: it registers the app and its
 * service keys on the platform server, starts the support activity, then calls init, analytics,
 * splash, the image cache, Unity messaging, social sign-in and the community frame in turn,
 * printing each result. Each step depends on earlier ones, since later calls need the keys and
 * token that yodo1sdkInit fetches. Every asynchronous step is awaited with Await.until before its
 * result is read, and the main looper is idled by hand where views must settle. The run ends by
 * drawing the window into target/example/community.png, removing the frame and stopping the
 * server.
 */
package com.galvetia.cavemansmash;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.webkit.WebView;

import com.drateno.Await;
import com.drateno.common.analytics.Yodo1Analytics;
import com.drateno.common.analytics.Yodo1AnalyticsPlatform;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.common.manage.AuthManage;
import com.drateno.common.unity.UnityMessageStruct;
import com.drateno.common.unity.UnitySupportCommon;
import com.drateno.common.unity.Yodo1UnitySupportActivity;
import com.drateno.image.cache.BitmapLoader;
import com.drateno.image.cache.LoadListener;
import com.drateno.kryptanium.FrameHandle;
import com.drateno.kryptanium.Kryptanium;
import com.drateno.kryptanium.KryptaniumRewardItem;
import com.drateno.sdk.UIUtils;
import com.drateno.sdk.Yodo1SDK;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sdk.yoping.page.PageStack;
import com.drateno.sdk.yoping.tab.TabManager;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.Yodo1SnsHelper;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The game's part, run by the README's start command (profile "example"): the game's activity starts,
 * then the calls that the game's scripts make into the SDK, each printing what came back. Not a test. Its native
 * graphics (for the picture of the community's window) take this JVM, which runs nothing else.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {
    /**
     * Key types the loop after init looks up; of these eight, only data_analytic, sina_weibo and
     * facebook are added to the platform below, and the loop prints only those whose getKey is not
     * null.
     */
    static final String[] KEY_TYPES = {"data_analytic", "umeng", "sina_weibo", "tencent_weibo", "tencent_qzone",
            "facebook", "twitter", "qihoo360"};

    /**
     * Runs as a single JUnit test so Robolectric supplies the Android environment; it asserts
     * nothing and only prints, so it fails only if something throws.
     */
    @Test
    public void run() throws Exception {
        // The platform, as the stand-in server: the game is registered there with its service keys.
        StandInServer platform = StandInServer.start();
        // The app key and secret here are the pair yodo1sdkInit presents below, and the three
        // addKey calls give the keys that the wait after init looks for by type.
        platform.addApp("caveman-key", "caveman-secret");
        platform.addKey("caveman-key", false, "data_analytic", "caveman-analytics", "analytics-secret", "");
        platform.addKey("caveman-key", true, "sina_weibo", "caveman-weibo", "weibo-secret", "http://game.example/sns");
        platform.addKey("caveman-key", true, "facebook", "caveman-facebook", "facebook-secret", "http://game.example/sns");

        // setup() takes the activity through create, start and resume, so it is live before any
        // SDK call; the next line prints whether it is also UnityPlayer.currentActivity.
        Yodo1UnitySupportActivity activity = Robolectric.buildActivity(Yodo1UnitySupportActivity.class).setup().get();
        System.out.println("[game] activity up: " + activity.getComponentName().flattenToShortString());
        System.out.println("[game] is UnityPlayer.currentActivity: " + (UnityPlayer.currentActivity == activity));

        // The device: on Wi-Fi, with a tester's log config asking for a log upload.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // NetworkInfo has no public setter for its type name, so the private field is set by
        // reflection; anything reading getTypeName() then sees WIFI.
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        // The log config is written before init, and the wait after init needs an uploaded log to
        // appear; end_time is now plus 3600000 ms, one hour, so the config's window is still open
        // during the run.
        File logConfig = new File(Environment.getExternalStorageDirectory(), "drateno/log/config/default.txt");
        logConfig.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(logConfig);
        writer.write(new JSONObject().put("server_url", StandInServer.LOG_UPLOAD_URL)
                .put("end_time", System.currentTimeMillis() + 3600000).toString());
        // Closing flushes the JSON to disk; without it the file could still be empty when init
        // reads it.
        writer.close();

        UnitySupportCommon.yodo1sdkInit("caveman-key", "caveman-secret");
        // Init finishes asynchronously, so this waits for both keys and for at least one uploaded
        // log; reading them earlier could find null keys or an empty list.
        Await.until(() -> ThirdPartyKeysManager.getInstance().getKey("facebook") != null
                && ThirdPartyKeysManager.getInstance().getKey("data_analytic") != null
                && !platform.uploadedLogs.isEmpty());
        System.out.println("[game] authorized: " + (AuthManage.getInstance().getAccessToken() != null));
        for (String type : KEY_TYPES) {
            if (ThirdPartyKeysManager.getInstance().getKey(type) != null) {
                System.out.println("[game] key " + type + ": " + ThirdPartyKeysManager.getInstance().getKey(type).getAppKey());
            }
        }
        // get(0) relies on the wait above having seen a non-empty uploadedLogs.
        System.out.println("[game] log uploaded, its package: "
                + platform.uploadedLogs.get(0).getJSONObject("header").getString("package_name"));

        // Analytics: the game starts it and logs an event; the session takes the data_analytic key.
        Yodo1Analytics.startWithAppKey(activity, "caveman-key", Yodo1Analytics.REPORT_POLICY_DRATENO_INTERVAL);
        // The session starts after startWithAppKey and before logEvent; the stored events are then
        // read back under "events", with newlines turned into "; " so they print on one line.
        Yodo1Analytics.onStartSession(activity);
        Yodo1Analytics.logEvent(activity, "level_start", "cave-1");
        System.out.println("[game] analytics engine got: "
                + Yodo1AnalyticsPlatform.loadAnalyticsData("events").replace("\n", "; "));

        Bitmap splash = Yodo1SDK.createYodo1Splash(activity);
        System.out.println("[game] splash: " + splash.getWidth() + "x" + splash.getHeight());

        // A picture the game shows, from its server through the SDK's image cache: fetched once, then cached.
        platform.putImage("/img/caveman.png", Files.readAllBytes(Paths.get("src/main/res/drawable/drateno_logo.png")));
        // Loads the same url twice, each time with a new BitmapLoader; the server request count
        // printed after each pass shows whether the second load was served from the cache.
        for (int i = 0; i < 2; i++) {
            // A one-element array lets the anonymous listener hand back its bitmap, since a
            // captured local must be effectively final.
            Bitmap[] image = new Bitmap[1];
            new BitmapLoader().load("http://game.example/img/caveman.png", new LoadListener() {
                public void onLoadStart() {
                }

                public void onLoadComplete(Bitmap bitmap) {
                    image[0] = bitmap;
                }
            });
            // Completion may arrive on another thread or a later loop turn, so the bitmap is
            // awaited before its size is read.
            Await.until(() -> image[0] != null);
            System.out.println("[game] image: " + image[0].getWidth() + "x" + image[0].getHeight() + ", server requests: "
                    + platform.imageRequests("/img/caveman.png"));
        }

        // Builds a message for object SdkListener and method OnSdkMessage with what set to 1 and
        // sends it as JSON; the last entry of UnityPlayer.sentMessages then holds object, method
        // and payload at indexes 0, 1 and 2.
        UnityMessageStruct message = new UnityMessageStruct("SdkListener", "OnSdkMessage");
        message.setWhat(1);
        UnitySupportCommon.unitySendMessage("SdkListener", "OnSdkMessage", message.toJsonString());
        String[] sent = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        System.out.println("[game] Unity got: " + sent[0] + "." + sent[1] + "(" + sent[2] + ")");

        // A player signed in to Twitter through the platform (its drateno:// answer) reads the profile through it.
        platform.addSnsUser("twitter", "501", "caveman");
        Yodo1SnsHelper.parseAuthResultFromUrl("drateno://sns?success=true&access_token="
                + platform.issueToken("twitter", "501") + "&uid=501&sns_id=twitter", null);
        Yodo1SDKResponse[] profile = new Yodo1SDKResponse[1];
        // The callback fills profile[0], which the next line awaits before printing the response.
        Yodo1SnsHelper.getInstance().netGetUserInfo("twitter", r -> profile[0] = r);
        Await.until(() -> profile[0] != null);
        System.out.println("[game] twitter profile through the platform: " + profile[0].getResponse());

        // Sina Weibo: the player signs in on Weibo's page in the SDK's dialog; then the game reads the player and posts.
        platform.addSnsUser("sina_weibo", "5001", "Grog");
        Yodo1SDKResponse[] got = new Yodo1SDKResponse[1];
        // authorize opens the SDK's dialog with a web view on the sign-in page; the lines after it
        // act as the player: they post uid=5001 to the page's last loaded url, take the redirect
        // url from the returned page and give it to the web view's client.
        SnsManager.authorize("sina_weibo", r -> got[0] = r);
        WebView page = ShadowDialog.getLatestDialog().findViewById(UIUtils.getViewId(activity, "drateno_webview"));
        // Setting doOutput makes the connection a POST carrying the form body written next.
        HttpURLConnection signIn = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        signIn.setDoOutput(true);
        signIn.getOutputStream().write("uid=5001".getBytes("utf-8"));
        // The pattern takes everything after url= up to the next double quote; find() must run
        // before group(1), which throws if nothing matched.
        Matcher redirect = Pattern.compile("url=([^\"]*)").matcher(new String(signIn.getInputStream().readAllBytes(), "utf-8"));
        redirect.find();
        // Calling the client directly, as the web view would when following the redirect, is what
        // lets the authorize callback fire.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect.group(1));
        Await.until(() -> got[0] != null);
        SnsAccount account = (SnsAccount) got[0].getParseObj();
        System.out.println("[game] signed in to Sina Weibo as " + account.getUserId());
        // got is reused for each step, so it is reset to null first; otherwise the next wait would
        // end at once on the previous response.
        got[0] = null;
        SnsManager.requestUserInfo(account.getUserId(), "sina_weibo", r -> got[0] = r, null);
        Await.until(() -> got[0] != null);
        System.out.println("[game] Sina Weibo user: " + ((KRSNSUser) got[0].getParseObj()).getNickname());
        got[0] = null;
        SnsManager.postStatus(account.getUserId(), "Smashed a rock!", "sina_weibo", null, null, r -> got[0] = r, null);
        Await.until(() -> got[0] != null);
        // snsPosts.get(0) is the status the platform received from postStatus, so this shows the
        // text arrived server-side.
        System.out.println("[game] posted: " + got[0].isSuccess() + ", Weibo holds: " + platform.snsPosts.get(0).get("status"));

        // The community: the game server holds the game, a player's topics and screenshot, a promoted game and a notice.
        platform.game.addGame("caveman-key", "Caveman Smash", "http://game.example/download");
        // All community data is put on the game server before startWithAppKey, so the frame's
        // first requests find the game, topics, screenshot, promoted game and notice.
        platform.game.setStoreTrigger("mainpage", true);
        JSONObject grog = platform.game.addUser("Grog", "http://game.example/img/caveman.png");
        platform.game.addTopic(grog, "Mammoth spotted near the river", "http://game.example/img/caveman.png");
        platform.game.addTopic(grog, "Who smashed my rock?");
        platform.game.addImage(grog, "http://game.example/img/caveman.png", "My cave");
        platform.game.addPromotedGame("Dino Run", "http://game.example/img/caveman.png", "http://game.example/dino");
        platform.game.addMessage("notification", "Double XP", "All weekend long", "http://game.example/img/caveman.png", 1);
        // startWithAppKey comes before addToView; the listener only prints its three callbacks.
        Kryptanium.startWithAppKey(activity, "caveman-key", "caveman-secret");
        Kryptanium.addToView(Kryptanium.LabelAlignment.Bottom, 0.5f, new Kryptanium.Listener() {
            public void kryptaniumViewDidExpand() {
                System.out.println("[game] kryptaniumViewDidExpand");
            }

            public void kryptaniumViewDidCollapse() {
                System.out.println("[game] kryptaniumViewDidCollapse");
            }

            public void kryptaniumDidDispatchRewards(ArrayList<KryptaniumRewardItem> rewards) {
                System.out.println("[game] rewards: " + rewards.size());
            }
        });
        // The handle is built asynchronously, so its view is awaited before onResume and update,
        // which bring up the notice.
        Await.until(() -> view(activity, "drateno_yoping_handle_open") != null);
        Kryptanium.onResume(activity);
        Kryptanium.update();
        // The notice view is looked up once and then polled until it turns visible.
        View notice = view(activity, "drateno_community_frame_game_inform");
        Await.until(() -> notice.getVisibility() == View.VISIBLE);
        System.out.println("[game] frame on the window, handle shown: " + view(activity, "drateno_yoping_handle_open").isShown()
                + "; notice: " + ((TextView) view(activity, "drateno_community_frame_game_inform_title")).getText());
        // The notice is closed before the handle is tapped open; the wait after needs the hot-user
        // count row to hold more than one child and the shared image url to have been requested
        // more than twice.
        view(activity, "drateno_community_frame_game_inform_close").performClick();
        FrameHandle.tap(view(activity, "drateno_yoping_handle_open"));
        ViewGroup count = (ViewGroup) view(activity, "drateno_community_hot_user_count");
        Await.until(() -> count.getChildCount() > 1 && platform.imageRequests("/img/caveman.png") > 2);
        // Idling the main looper for a second lets delayed posts such as animations run before the
        // counts and the picture are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Topics, screenshots and games are the adapter counts of the home tab's three lists; the
        // player count is the text of the count row's first child.
        System.out.println("[game] home tab: " + TabManager.getInstance().getCurrentPage().getPage().getClass().getSimpleName()
                + ", topics " + ((AdapterView<?>) view(activity, "drateno_yoping_hot_topic_gallery")).getAdapter().getCount()
                + ", screenshots " + ((AdapterView<?>) view(activity, "drateno_yoping_hot_lvimage")).getAdapter().getCount()
                + ", games " + ((AdapterView<?>) view(activity, "drateno_yoping_hot_lvplayer")).getAdapter().getCount()
                + ", players " + ((TextView) count.getChildAt(0)).getText()
                + ", store button shown: " + view(activity, "drateno_yoping_hot_gome_button").isShown());
        // Draws the decor view into an ARGB_8888 bitmap of its own size, which needs the NATIVE
        // graphics mode set on the class; PNG is lossless, so the quality value 100 has no effect.
        View window = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        new File("target/example").mkdirs();
        FileOutputStream png = new FileOutputStream("target/example/community.png");
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        System.out.println("[game] picture of the opened window: target/example/community.png");
        ViewGroup tabs = (ViewGroup) view(activity, "drateno_yoping_tabpage_indicator_parentview");
        // Starts at 1 because child 0 is the home tab already shown; idle after each click lets
        // the page switch run before the current and top pages are read.
        for (int i = 1; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("[game] tab " + i + ": " + TabManager.getInstance().getCurrentPage().getPage().getClass().getSimpleName()
                    + " (on top: " + PageStack.getTopPage().getClass().getSimpleName() + ")");
        }
        // The frame is closed before remove(), and after idling the print shows whether the handle
        // view is still in the window.
        FrameHandle.tap(view(activity, "drateno_yoping_handle_close"));
        Kryptanium.remove();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[game] removed, handle left: " + (view(activity, "drateno_yoping_handle_open") != null));
        platform.stop();
    }

    /**
     * Finds one of the SDK's views by resource name anywhere in the window, or null when it is not
     * attached; the waits above poll on that null.
     */
    private static View view(Activity activity, String name) {
        return activity.getWindow().getDecorView().findViewById(UIUtils.getViewId(activity, name));
    }
}

/*
 * Connects the SDK's social layer to Twitter through one shared twitter4j client, set up from the
 * "twitter" entry in ThirdPartyKeysManager. Sign-in takes two steps. authorize fetches a request
 * token and either shows the web dialog or hands the authorization URL to the caller.
 * netAccessToken then trades the verifier in the redirect URI for an access token and saves the
 * account. Each later request runs on its own thread and puts the caller's stored token onto the
 * shared client while holding the adapter's lock. It then maps the twitter4j result into SDK
 * objects and sends a Yodo1SDKResponse to the listener through YoSDKManage.runOnMainThread.
 */
package com.drateno.sns.twitter;

import android.app.Activity;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.drateno.common.keys.ThirdPartyKey;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.KRSNSUser;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsPlatform;
import com.drateno.sns.SnsRequestParams;
import com.drateno.sns.SnsResponseParser;
import com.drateno.sns.UserIdPage;
import com.drateno.sns.UserPage;
import com.drateno.sns.web.WebAuthDialog;
import com.drateno.util.Logger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.GeoLocation;
import twitter4j.IDs;
import twitter4j.PagableResponseList;
import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Process-wide adapter reached through getInstance. The context used for the web dialog in
 * authorize comes from the SnsPlatform base class.
 */
public class TwitterAdapter extends SnsPlatform {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static TwitterAdapter             instance;
    /**
     * One client serves every user. The OAuth token it carries is swapped for each request while
     * the adapter's monitor is held, so the set-token-then-call pair of one thread cannot
     * interleave with another thread's.
     */
    Twitter                                   twitter;
    /**
     * Written by authorize and read by netAccessToken, so netAccessToken has to run after an
     * authorize that got a token. Only one is held, so a second authorize replaces the token of
     * any flow still pending.
     */
    RequestToken                              requestToken;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that first builds the
     * adapter, so that thread needs a Looper. Each worker thread sends it message 0 after
     * answering, and handleMessage passes that message to the base Handler.
     */
    final Handler                             handler   = new Handler() {

                                                            @Override
                                                            public void handleMessage(
                                                                    Message msg) {
                                                                super.handleMessage(msg);
                                                            }
                                                        };

    /**
     * Builds the adapter on first use. When no "twitter" key is configured at that moment, authorize
     * builds the client once the key is there.
     */
    public static final TwitterAdapter getInstance() {
        // Checks and creates without locking, so a single instance relies on the first calls
        // coming from one thread.
        if (instance == null) {
            instance = new TwitterAdapter();
        }
        return instance;
    }
    
    /**
     * The consumer key and secret are bound only when a "twitter" key exists. Otherwise twitter
     * remains null until authorize finds the key.
     */
    private TwitterAdapter() {
        // The key is read once here. authorize reads it again on every call, so a key registered
        // later still gets a client there.
        ThirdPartyKey config = ThirdPartyKeysManager.getInstance().getKey("twitter");
        if (config != null) {
            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(config.getAppKey(),
                    config.getAppSecret());
        }
    }

    @Override
    public void netAccessToken(final Uri uri, final Yodo1RequestListener listener) {
        // The token exchange is a network call, so it runs on a new thread and the listener is
        // answered later on the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // A redirect without oauth_verifier is answered as a failure with code 0, and
                    // no token request is made.
                    if (uri.getQueryParameter("oauth_verifier") != null) {
                        AccessToken accessToken;
                        // Holds the adapter lock so the exchange uses the requestToken that
                        // authorize stored, not one that another thread is changing.
                        synchronized (TwitterAdapter.this) {
                            accessToken = twitter
                                    .getOAuthAccessToken(
                                            requestToken,
                                            uri.getQueryParameter("oauth_verifier"));
                        }
                        // The saved account keeps both token and secret, because the OAuth 1.0a
                        // calls in the other methods rebuild an AccessToken from those two values.
                        final SnsAccount account = new SnsAccount();
                        account.setAccessToken(accessToken.getToken());
                        account.setSnsId("twitter");
                        // The numeric user id is stored as a decimal string. The other request
                        // methods later parse it back with Long.parseLong.
                        account.setUserId(accessToken.getUserId() + "");
                        account.setAccessTokenSecret(accessToken
                                .getTokenSecret());
                        // Set to an empty string rather than left unset, since OAuth 1.0a access
                        // tokens come with no refresh token.
                        account.setRefreshToken("");
                        // Stores the account under "twitter". The request methods later look up
                        // tokens with account(userId, "twitter"), using the user id recorded just
                        // above.
                        saveAccount(account, "twitter");
                        // Code 10001 marks a finished sign-in. The account is serialised by Gson
                        // into the JSONObject that SnsResponseParser reads.
                        final Yodo1SDKResponse res = new Yodo1SDKResponse(10001, true);
                        res.setDataParse(new SnsResponseParser());
                        res.setSuccess(true);
                        try {
                            res.setResponse(new JSONObject(new Gson().toJson(account)));
                        } catch (JSONException e) {
                            Logger.error("KRSNSAdapterTwitter", "netAccessToken failed", e);
                        }
                        // The listener is always called on the main thread, so callers can update
                        // UI directly from onYodo1RequestComplete.
                        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                            @Override
                            public void onMessage(Message msg) {
                                listener.onYodo1RequestComplete(res);
                            }
                        });
                    } else {
                        // Failure response with code 0 and no data, the same form used by the
                        // catch block below.
                        final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                        res.setSuccess(false);
                        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                            @Override
                            public void onMessage(Message msg) {
                                listener.onYodo1RequestComplete(res);
                            }
                        });
                    }
                } catch (TwitterException e) {
                    Logger.error("KRSNSAdapterTwitter", "netAccessToken failed", e);
                    // A failed token exchange gives the same code 0 failure as a missing verifier,
                    // so callers cannot tell the two apart.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                // Sent on every path, after the listener callback has been queued.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void authorize(final Yodo1RequestListener listener) {
        // Without a key the call fails straight away with code 0, and no thread or client is
        // created.
        ThirdPartyKey config = ThirdPartyKeysManager.getInstance().getKey("twitter");
        if (config == null) {
            final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
            res.setSuccess(false);
            YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                @Override
                public void onMessage(Message msg) {
                    listener.onYodo1RequestComplete(res);
                }
            });
            return;
        }
        // Builds the client only when the constructor could not build it, so an existing consumer
        // setup is left as it is.
        if (twitter == null) {
            twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(config.getAppKey(), config.getAppSecret());
        }

        // Fetching the request token is a network call, so it runs off the calling thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    synchronized (TwitterAdapter.this) {
                        // Removes the token left by an earlier request, so the request-token call
                        // runs as the app alone and not as a previously served user.
                        twitter.setOAuthAccessToken(null);
                        // If this throws, requestToken is cleared, so the check below reports a failure
                        // and no earlier request token is reused.
                        requestToken = twitter.getOAuthRequestToken();
                    }
                } catch (TwitterException e) {
                    Logger.error("KRSNSAdapterTwitter", "authorize failed", e);
                    requestToken = null;
                }
                // A request token was obtained, so the next step is to send the user to Twitter's
                // authorization page.
                if (requestToken != null) {
                    final String authUrl = requestToken.getAuthorizationURL();
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            // When SnsManager.enabled is true, the SDK shows its own WebAuthDialog
                            // over the adapter's context, which must be an Activity, and hands it
                            // the listener.
                            if (SnsManager.enabled == true) {
                                WebAuthDialog dialog = new WebAuthDialog((Activity) TwitterAdapter.this.context, authUrl, "twitter", listener);
                                dialog.show();
                            } else {
                                // Otherwise the caller gets code 10000 with an SnsRequestParams of
                                // type urlKey whose content is the authorization URL, and must
                                // open it itself before calling netAccessToken with the redirect.
                                final Yodo1SDKResponse res = new Yodo1SDKResponse(10000, true);
                                res.setSuccess(true);
                                res.setDataParse(new SnsResponseParser());
                                SnsRequestParams snsRes = new SnsRequestParams();
                                snsRes.setType(SnsRequestParams.urlKey);
                                snsRes.setContent(authUrl);
                                try {
                                    res.setResponse(new JSONObject(new Gson().toJson(snsRes)));
                                } catch (JSONException e) {
                                    Logger.error("KRSNSAdapterTwitter", "authorize failed", e);
                                }
                                // Already running on the main thread here, so this queues the
                                // listener call for a later turn instead of making it at once.
                                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                                    @Override
                                    public void onMessage(Message msg) {
                                        listener.onYodo1RequestComplete(res);
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // The request token could not be fetched, so the listener gets a code 0
                    // failure and no dialog or URL.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void postStatus(final String userId, final String status,
            final byte[] image, final Location location, final Yodo1RequestListener listener) {
        // Posting runs on a worker thread. The listener hears back only after twitter.updateStatus
        // returns or throws.
        new Thread() {
            @Override
            public void run() {
                try {
                    // The token, the status build and the update all stay inside one lock, so the
                    // tweet is posted as userId's account.
                    synchronized (TwitterAdapter.this) {
                        twitter.setOAuthAccessToken(new AccessToken(account(userId, "twitter").getAccessToken(), account(userId, "twitter").getAccessTokenSecret()));
                        StatusUpdate s = new StatusUpdate(status);
                        // Location is optional. Latitude and longitude are copied as they are into
                        // a twitter4j GeoLocation.
                        if (location != null) {
                            s.setLocation(new GeoLocation(location.getLatitude(), location.getLongitude()));
                        }
                        // An image is optional. The raw bytes are streamed as one media attachment
                        // under the name "iamge".
                        if (image != null) {
                            s.setMedia("iamge", new ByteArrayInputStream(image));
                        }
                        twitter.updateStatus(s);
                    }
                    // A successful post is answered with code 0 and success true. Failures below
                    // also use code 0, so callers must check the success flag.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(true);
                    try {
                        res.setResponse(new JSONObject(new Gson().toJson("")));
                    } catch (JSONException e) {
                        Logger.error("KRSNSAdapterTwitter", "postStatus failed", e);
                    }
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                } catch (TwitterException e) {
                    // Any TwitterException, including an authentication or network error, becomes
                    // a plain failure response.
                    Logger.error("KRSNSAdapterTwitter", "postStatus failed", e);
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void requestUserInfoForUser(final String userId, final Yodo1RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Looked up once here and used for both the token and the secret.
                    SnsAccount account = account(userId, "twitter");
                    User user;
                    synchronized (TwitterAdapter.this) {
                        twitter.setOAuthAccessToken(new AccessToken(account.getAccessToken(), account.getAccessTokenSecret()));
                        // userId must be a decimal number. Any other value throws
                        // NumberFormatException, which reaches the listener as a failure.
                        user = twitter.showUser(Long.parseLong(userId));
                    }
                    // Maps the twitter4j User field by field into the SDK's KRSNSUser. The
                    // friends, followers and follow methods repeat the same mapping.
                    KRSNSUser krUser = new KRSNSUser();
                    // The avatar takes the profile image URL, while the large avatar below takes
                    // the HTTPS profile image URL.
                    krUser.setAvatarUrl(user.getProfileImageURL().toString());
                    krUser.setCity(user.getLocation());
                    krUser.setIntroduction(user.getDescription());
                    krUser.setLargeAvatarUrl(user.getProfileImageURLHttps());
                    krUser.setNickname(user.getName());
                    krUser.setScreenName(user.getScreenName());
                    // Twitter user objects carry no gender, so every mapped user is Unknown.
                    krUser.setGender(KRSNSUser.Gender.Unknown);
                    krUser.setSnsType("twitter");
                    // The user id is echoed from the request rather than read from user.getId().
                    // Since showUser was called with the parsed userId, the two name the same
                    // account.
                    krUser.setUserId(userId);
                    // Code 19002 marks a single user profile. createFriendshipsWithUser uses the
                    // same code for the user it follows.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(19002, true);
                    res.setSuccess(true);
                    res.setDataParse(new SnsResponseParser());
                    try {
                        res.setResponse(new JSONObject(new Gson().toJson(krUser)));
                    } catch (JSONException e) {
                        Logger.error("KRSNSAdapterTwitter", "requestUserInfoForUser failed", e);
                    }
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                } catch (TwitterException | NumberFormatException e) {
                    // A failed lookup and a non-numeric userId both end here as a code 0 failure.
                    Logger.error("KRSNSAdapterTwitter", "requestUserInfoForUser failed", e);
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Returns one page of the accounts that userId follows. cursorStr, when given, is Twitter's own
     * long cursor and is used as it is; count is accepted but not used.
     */
    @Override
    public void requestFriendsForUser(final String userId, final int cursor, final String cursorStr,
            final int count, final Yodo1RequestListener listener) {
        // The paging request runs on its own thread. Its result or failure reaches the listener on
        // the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Turns the SDK's int cursor into a Twitter cursor. Any negative value becomes
                    // -1, which Twitter treats as the first page, and any other value is lowered
                    // by one. For example, 0 becomes -1, 5 becomes 4 and -3 becomes -1.
                    int n = cursor;
                    if (n < 0) {
                        n = -1;
                    } else {
                        n = cursor - 1;
                    }
                    PagableResponseList<User> userList;
                    synchronized (TwitterAdapter.this) {
                        twitter.setOAuthAccessToken(new AccessToken(account(userId, "twitter").getAccessToken(), account(userId, "twitter").getAccessTokenSecret()));
                        // A non-null cursorStr takes priority over the int cursor. A value that is
                        // not a decimal long throws NumberFormatException, which the catch below
                        // turns into a failure.
                        userList = twitter.getFriendsList(Long.parseLong(userId), cursorStr != null ? Long.parseLong(cursorStr) : n);
                    }
                    UserPage krUserList = new UserPage();
                    ArrayList<KRSNSUser> users = new ArrayList<KRSNSUser>();
                    // Each followed account is mapped into a KRSNSUser whose id is the account's
                    // own numeric Twitter id, written as a decimal string.
                    for (User user : userList) {
                        KRSNSUser krUser = new KRSNSUser();
                        krUser.setAvatarUrl(user.getProfileImageURL()
                                .toString());
                        krUser.setCity(user.getLocation());
                        krUser.setIntroduction(user.getDescription());
                        krUser.setLargeAvatarUrl(user
                                .getProfileImageURLHttps());
                        krUser.setNickname(user.getName());
                        krUser.setScreenName(user.getScreenName());
                        krUser.setGender(KRSNSUser.Gender.Unknown);
                        krUser.setSnsType("twitter");
                        krUser.setUserId(String.valueOf(user.getId()));
                        users.add(krUser);
                    }
                    krUserList.setUsers(users);
                    // Twitter's long cursors are kept as they are.
                    krUserList.setNextCursor(userList.getNextCursor());
                    krUserList.setPreviousCursor(userList
                            .getPreviousCursor());
                    // Code 19003 marks a page of friends. requestMutualFriendsForUser and
                    // requestAllMutualFriendsForUser also come here and get the same code.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(19003, true);
                    // An empty page is flagged as unsuccessful but still carries its cursors. A
                    // caller can then see that the end was reached, since Twitter returns next
                    // cursor 0 there.
                    if (userList.size() < 1) {
                        res.setSuccess(false);
                    }
                    res.setDataParse(new SnsResponseParser());
                    try {
                        res.setResponse(new JSONObject(new Gson().toJson(krUserList)));
                    } catch (JSONException e) {
                        Logger.error("KRSNSAdapterTwitter", "requestFriendsForUser failed", e);
                    }
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                } catch (TwitterException | NumberFormatException e) {
                    // Covers API errors and a userId or cursorStr that cannot be parsed. The page
                    // built so far is dropped and code 0 is returned.
                    Logger.error("KRSNSAdapterTwitter", "requestFriendsForUser failed", e);
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void requestFriendsIdsForUser(final String userId, final int cursor, final String cursorStr,
            final int count, final Yodo1RequestListener listener) {
        // Same threading and cursor handling as requestFriendsForUser, but the result holds bare
        // ids instead of user objects.
        new Thread() {
            @Override
            public void run() {
                try {
                    // Same cursor mapping as requestFriendsForUser: negative gives -1 and any
                    // other value is lowered by one. For example, 1 becomes 0.
                    int n = cursor;
                    if (n < 0) {
                        n = -1;
                    } else {
                        n = cursor - 1;
                    }
                    IDs ids;
                    synchronized (TwitterAdapter.this) {
                        twitter.setOAuthAccessToken(new AccessToken(account(userId, "twitter").getAccessToken(), account(userId, "twitter").getAccessTokenSecret()));
                        // Follows the same precedence as the other paging calls: a parseable
                        // cursorStr is used before the mapped int.
                        ids = twitter.getFriendsIDs(Long.parseLong(userId), cursorStr != null ? Long.parseLong(cursorStr) : n);
                    }
                    UserIdPage krUserIds = new UserIdPage();
                    ArrayList<String> idsArray = new ArrayList<String>();
                    // Each long id from Twitter is turned into a decimal string. A caller can
                    // later pass such a string as userId or friendId, because those are read back
                    // with Long.parseLong.
                    for (long i : ids.getIDs()) {
                        idsArray.add(String.valueOf(i));
                    }
                    krUserIds.setIds(idsArray);
                    krUserIds.setNextCursor(ids.getNextCursor());
                    krUserIds.setPreviousCursor(ids.getPreviousCursor());
                    // Code 19004 marks a page of followed ids. requestMutualFriendsIdsForUser and
                    // requestAllMutualFriendsIdsForUser come here and return the same code.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(19004, true);
                    // An empty id page is flagged as failed but still includes its next and
                    // previous cursors.
                    if (idsArray.size() < 1) {
                        res.setSuccess(false);
                    }
                    res.setDataParse(new SnsResponseParser());
                    try {
                        res.setResponse(new JSONObject(new Gson().toJson(krUserIds)));
                    } catch (JSONException e) {
                        Logger.error("KRSNSAdapterTwitter", "requestFriendsIdsForUser failed", e);
                    }
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                } catch (TwitterException | NumberFormatException e) {
                    Logger.error("KRSNSAdapterTwitter", "requestFriendsIdsForUser failed", e);
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void requestMutualFriendsForUser(final String userId, final int cursor, final String cursorStr,
            final int count, final Yodo1RequestListener listener) {
        // Mutual friends are not worked out here. The call returns the plain list of accounts
        // userId follows, with code 19003.
        requestFriendsForUser(userId, cursor, cursorStr, count, listener);
    }

    /**
     * Answers with the first page of requestMutualFriendsForUser.
     */
    @Override
    public void requestAllMutualFriendsForUser(final String userId, final Yodo1RequestListener listener) {
        // Cursor 0 maps to Twitter's first-page cursor -1. The count of 2000 is passed on, but the
        // paging methods do not read it.
        requestMutualFriendsForUser(userId, 0, null, 2000, listener);
    }

    /**
     * Answers with the first page of requestMutualFriendsIdsForUser.
     */
    @Override
    public void requestAllMutualFriendsIdsForUser(final String userId, final Yodo1RequestListener listener) {
        // Passes cursor 0, so the request maps to -1 and returns only the first page. The 2000
        // count is not used by requestFriendsIdsForUser.
        requestMutualFriendsIdsForUser(userId, 0, null, 2000, listener);
    }

    /**
     * Followers version of requestFriendsForUser. It uses the same cursor mapping and the same
     * empty-page rule.
     */
    @Override
    public void requestFollowersForUser(final String userId, final int cursor, final String cursorStr,
            final int count, final Yodo1RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Same mapping as requestFriendsForUser: negative gives -1 and any other value
                    // is lowered by one. For example, 2 becomes 1.
                    int n = cursor;
                    if (n < 0) {
                        n = -1;
                    } else {
                        n = cursor - 1;
                    }
                    PagableResponseList<User> userList;
                    synchronized (TwitterAdapter.this) {
                        twitter.setOAuthAccessToken(new AccessToken(account(userId, "twitter").getAccessToken(), account(userId, "twitter").getAccessTokenSecret()));
                        // Requests userId's followers as seen with that user's own token. A given
                        // cursorStr is used instead of the mapped cursor.
                        userList = twitter.getFollowersList(Long.parseLong(userId), cursorStr != null ? Long.parseLong(cursorStr) : n);
                    }
                    UserPage krUserList = new UserPage();
                    ArrayList<KRSNSUser> users = new ArrayList<KRSNSUser>();
                    for (User user : userList) {
                        KRSNSUser krUser = new KRSNSUser();
                        krUser.setAvatarUrl(user.getProfileImageURL()
                                .toString());
                        krUser.setCity(user.getLocation());
                        krUser.setIntroduction(user.getDescription());
                        krUser.setLargeAvatarUrl(user
                                .getProfileImageURLHttps());
                        krUser.setNickname(user.getName());
                        krUser.setScreenName(user.getScreenName());
                        krUser.setGender(KRSNSUser.Gender.Unknown);
                        krUser.setSnsType("twitter");
                        krUser.setUserId(String.valueOf(user.getId()));
                        users.add(krUser);
                    }
                    krUserList.setUsers(users);
                    krUserList.setNextCursor(userList.getNextCursor());
                    krUserList.setPreviousCursor(userList
                            .getPreviousCursor());
                    // Code 19006 marks a page of followers.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(19006, true);
                    // Checks the number of mapped users, which is the same as userList.size(), so
                    // an empty follower page is reported as a failure with its cursors attached.
                    if (users.size() < 1) {
                        res.setSuccess(false);
                    }
                    res.setDataParse(new SnsResponseParser());
                    try {
                        res.setResponse(new JSONObject(new Gson().toJson(krUserList)));
                    } catch (JSONException e) {
                        Logger.error("KRSNSAdapterTwitter", "requestFollowersForUser failed", e);
                    }
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                } catch (TwitterException | NumberFormatException e) {
                    Logger.error("KRSNSAdapterTwitter", "requestFollowersForUser failed", e);
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void requestFollowersIdsForUser(final String userId, final int cursor,
            final String cursorStr, final int count, final Yodo1RequestListener listener) {
        // Followers version of requestFriendsIdsForUser: same threading, same cursor mapping and
        // same empty-page rule.
        new Thread() {
            @Override
            public void run() {
                try {
                    int n = cursor;
                    if (n < 0) {
                        n = -1;
                    } else {
                        n = cursor - 1;
                    }
                    IDs ids;
                    synchronized (TwitterAdapter.this) {
                        twitter.setOAuthAccessToken(new AccessToken(account(userId, "twitter").getAccessToken(), account(userId, "twitter").getAccessTokenSecret()));
                        // Returns follower ids for userId, read with that user's stored token.
                        ids = twitter.getFollowersIDs(Long.parseLong(userId), cursorStr != null ? Long.parseLong(cursorStr) : n);
                    }
                    UserIdPage krUserIds = new UserIdPage();
                    ArrayList<String> idsArray = new ArrayList<String>();
                    for (long i : ids.getIDs()) {
                        idsArray.add(String.valueOf(i));
                    }
                    krUserIds.setIds(idsArray);
                    krUserIds.setNextCursor(ids.getNextCursor());
                    krUserIds.setPreviousCursor(ids.getPreviousCursor());
                    // Code 19007 marks a page of follower ids.
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(19007, true);
                    // An empty id list sets success to false, while the cursors are still
                    // returned.
                    if (idsArray.size() < 1) {
                        res.setSuccess(false);
                    }
                    res.setDataParse(new SnsResponseParser());
                    try {
                        res.setResponse(new JSONObject(new Gson().toJson(krUserIds)));
                    } catch (JSONException e) {
                        Logger.error("KRSNSAdapterTwitter", "requestFollowersIdsForUser failed", e);
                    }
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                } catch (TwitterException | NumberFormatException e) {
                    Logger.error("KRSNSAdapterTwitter", "requestFollowersIdsForUser failed", e);
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                handler.sendEmptyMessage(0);
            }
        }.start();
    }

    @Override
    public void requestMutualFriendsIdsForUser(final String userId, final int cursor,
            final String cursorStr, final int count, final Yodo1RequestListener listener) {
        // Like requestMutualFriendsForUser, this returns the ids of followed accounts, not a
        // computed mutual set.
        requestFriendsIdsForUser(userId, cursor, cursorStr, count, listener);
    }

    /**
     * Follows friendId (createFriendship). The response is built from the followed user.
     */
    @Override
    public void createFriendshipsWithUser(final String userId, final String friendId, final Yodo1RequestListener listener) {
        // The follow request runs on a worker thread, and the result is posted to the listener on
        // the main thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    User user;
                    synchronized (TwitterAdapter.this) {
                        twitter.setOAuthAccessToken(new AccessToken(account(userId, "twitter").getAccessToken(), account(userId, "twitter").getAccessTokenSecret()));
                        // friendId must be a decimal Twitter id. The follow is made as userId,
                        // using the token stored for that user.
                        user = twitter.createFriendship(Long.parseLong(friendId));
                    }
                    // Success is reported only when the followed user comes back. Otherwise the
                    // listener gets a failure response with code 0.
                    if (user != null) {
                        KRSNSUser krUser = new KRSNSUser();
                        krUser.setAvatarUrl(user.getProfileImageURL().toString());
                        krUser.setCity(user.getLocation());
                        krUser.setIntroduction(user.getDescription());
                        krUser.setLargeAvatarUrl(user.getProfileImageURLHttps());
                        krUser.setNickname(user.getName());
                        krUser.setScreenName(user.getScreenName());
                        krUser.setGender(KRSNSUser.Gender.Unknown);
                        krUser.setSnsType("twitter");
                        krUser.setUserId(String.valueOf(user.getId()));
                        // Uses the same code and KRSNSUser layout as requestUserInfoForUser, so a
                        // single parser can read both responses.
                        final Yodo1SDKResponse res = new Yodo1SDKResponse(19002, true);
                        res.setDataParse(new SnsResponseParser());
                        try {
                            res.setResponse(new JSONObject(new Gson().toJson(krUser)));
                        } catch (JSONException e) {
                            Logger.error("KRSNSAdapterTwitter", "createFriendshipsWithUser failed", e);
                        }
                        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                            @Override
                            public void onMessage(Message msg) {
                                listener.onYodo1RequestComplete(res);
                            }
                        });
                    } else {
                        final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                        res.setSuccess(false);
                        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                            @Override
                            public void onMessage(Message msg) {
                                listener.onYodo1RequestComplete(res);
                            }
                        });
                    }
                } catch (TwitterException | NumberFormatException e) {
                    // An API error or an id that cannot be parsed gives a code 0 failure, the same
                    // form as a null user above.
                    Logger.error("KRSNSAdapterTwitter", "createFriendshipsWithUser failed", e);
                    final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
                    res.setSuccess(false);
                    YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                        @Override
                        public void onMessage(Message msg) {
                            listener.onYodo1RequestComplete(res);
                        }
                    });
                }
                // Sent last on every path, as in the other request methods.
                handler.sendEmptyMessage(0);
            }
        }.start();
    }
}

/*
 * Connects the SNS layer to Sina Weibo. A lazily created singleton authorizes through the Weibo
 * client's single sign-on, or else a web OAuth flow, and then makes Weibo REST calls for posting,
 * user info, following, followers and mutual follows. Authorization stores the account with
 * saveAccount, and every API method reads the token back through account(userId, "sina_weibo"), so
 * authorize or netAccessToken must succeed for a user before the other calls. Each request is a
 * ParseRequest configured with a request code and SnsResponseParser and sent with send. Most
 * completions move to the main thread and reach the caller's listener through ResponseDispatcher.
 * SnsManager.enabled decides whether authorize returns a full account or a uid or URL for the
 * caller to finish.
 */
package com.drateno.sns.sina;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Message;

import com.google.gson.Gson;
import com.drateno.common.keys.ThirdPartyKey;
import com.drateno.common.keys.ThirdPartyKeysManager;
import com.drateno.request.ParseRequest;
import com.drateno.sdk.ResponseDispatcher;
import com.drateno.sdk.MessageCallback;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.ListenerHolder;
import com.drateno.sns.SnsAccount;
import com.drateno.sns.SnsCallback;
import com.drateno.sns.SnsManager;
import com.drateno.sns.SnsPlatform;
import com.drateno.sns.SnsRequestParams;
import com.drateno.sns.SnsResponseParser;
import com.drateno.sns.UserIdPage;
import com.drateno.sns.UserPage;
import com.drateno.sns.web.WebAuthDialog;
import com.drateno.util.Logger;

import java.net.URLEncoder;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SinaWeiboAdapter extends SnsPlatform
{
  /**
   * Lazily created by getInstance; the private constructor leaves getInstance as the only way to
   * obtain it.
   */
  private static SinaWeiboAdapter instance;

  public static final SinaWeiboAdapter getInstance()
  {
    if (instance == null) {
      instance = new SinaWeiboAdapter();
    }
    return instance;
  }

  private SinaWeiboAdapter()
  {
  }

  /**
   * Result paths: with no key configured, a failed response with code 0 is sent. With an installed
   * Weibo client above major version 2, SinaSSOActivity is started. Otherwise, or if anything in
   * the try throws, the web flow runs. Each response built in this method is delivered on the main
   * thread.
   */
  @Override
  public void authorize(final Yodo1RequestListener listener)
  {

    // The key supplies the app key and callback URL, which are used both by the SSO intent and by
    // the web authorize URL.
    final ThirdPartyKey appKey = ThirdPartyKeysManager.getInstance().getKey("sina_weibo");
    if (appKey != null)
    {
      try
      {
        // without a suitable Weibo client, fall back to web authorization below
        if (!isSinaWeiboInstalled())
          throw new Exception();
        Intent i = new Intent();
        i.putExtra("appKey", appKey.getAppKey());
        i.putExtra("url", appKey.getCallbackUrl());
        i.setClass(context, SinaSSOActivity.class);
        // The callback must be in place before startActivity, because SinaSSOActivity calls
        // ListenerHolder.listener when its login ends and then clears it.
        ListenerHolder.listener = new SnsCallback()
        {
          @Override
          public void onResult(String uid, String utoken) {
            // SinaSSOActivity reports errors, cancels and invalid tokens with a null uid, so a
            // null or empty uid means no account was obtained.
            if ((uid == null) || (uid.equals(""))) {
              final Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
              res.setSuccess(false);
              YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                @Override
                public void onMessage(Message msg) {
                  listener.onYodo1RequestComplete(res);
                }
              });
            }
            else {
              SnsAccount account = new SnsAccount();
              account.setUserId(uid);
              account.setAccessToken(utoken);
              account.setSnsId("sina_weibo");
              // Saved before replying, so later API calls for this uid can find the token through
              // account(uid, "sina_weibo").
              SinaWeiboAdapter.this.saveAccount(account, "sina_weibo");
              // With SnsManager.enabled the response carries the account itself under code 10001.
              // Otherwise code 10000 carries an SnsRequestParams of type uidKey that holds the uid
              // and the account.
              if (SnsManager.enabled)
              {
                final Yodo1SDKResponse res = new Yodo1SDKResponse(10001, true);
                res.setDataParse(new SnsResponseParser());
                try
                {
                  // Gson writes the account as JSON text, which is parsed again as a JSONObject. A
                  // parse failure is only logged, and the response is still delivered.
                  res.setResponse(new JSONObject(new Gson().toJson(account)));
                } catch (JSONException e) {
                  Logger.error("KRSNSAdapterSinaWeibo", "authorize failed", e);
                }
                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                  @Override
                  public void onMessage(Message msg) {
                    listener.onYodo1RequestComplete(res);
                  }
                });
              }
              else {
                final Yodo1SDKResponse res = new Yodo1SDKResponse(10000, true);
                res.setSuccess(true);
                res.setDataParse(new SnsResponseParser());
                SnsRequestParams snsRes = new SnsRequestParams();
                snsRes.setType(SnsRequestParams.uidKey);
                snsRes.setContent(uid);
                snsRes.setAccount(account);
                try
                {
                  res.setResponse(new JSONObject(new Gson().toJson(snsRes)));
                } catch (JSONException e) {
                  Logger.error("KRSNSAdapterSinaWeibo", "authorize failed", e);
                }
                YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
                  @Override
                  public void onMessage(Message msg) {
                    listener.onYodo1RequestComplete(res);
                  }
                });
              }
            }
          }
        };
        context.startActivity(i);
      }
      catch (Exception e) {
        // Reached when the client is missing or too old, through the bare Exception, and also when
        // building or starting the SSO intent throws.
        Logger.error("KRSNSAdapterSinaWeibo", "authorize failed", e);

        // With SnsManager.enabled, a WebAuthDialog shows the authorize page and is given the
        // listener. Otherwise the same URL is returned under code 10000 as an SnsRequestParams of
        // type urlKey, for the caller to open.
        if (SnsManager.enabled) {
          // response_type=code asks Weibo for an authorization code, which netAccessToken
          // exchanges for a token; display=mobile requests the mobile page.
          String url = "https://api.weibo.com/oauth2/authorize?client_id=" + appKey.getAppKey() + "&redirect_uri=" + appKey.getCallbackUrl() + "&response_type=code&display=mobile";
          // The context must be an Activity here. This cast runs inside the catch block, so a
          // ClassCastException propagates to the caller.
          WebAuthDialog dialog = new WebAuthDialog((Activity)context, url, "sina_weibo", listener);
          dialog.show();
        }
        else {
          final Yodo1SDKResponse res = new Yodo1SDKResponse(10000, true);
          res.setSuccess(true);
          res.setDataParse(new SnsResponseParser());
          SnsRequestParams snsRes = new SnsRequestParams();
          snsRes.setType(SnsRequestParams.urlKey);
          snsRes.setContent("https://api.weibo.com/oauth2/authorize?client_id=" + appKey.getAppKey() + "&redirect_uri=" + appKey.getCallbackUrl() + "&response_type=code&display=mobile");
          try
          {
            res.setResponse(new JSONObject(new Gson().toJson(snsRes)));
          } catch (JSONException e1) {
            Logger.error("KRSNSAdapterSinaWeibo", "authorize failed", e);
          }
          YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
            @Override
            public void onMessage(Message msg) {
              listener.onYodo1RequestComplete(res);
            }
          });
        }
      }
    }
    else {
      // No sina_weibo key is configured, so neither SSO nor the web flow is tried, and the result
      // is a failure with code 0.
      Yodo1SDKResponse res = new Yodo1SDKResponse(0, true);
      res.setSuccess(false);
      YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
        @Override
        public void onMessage(Message msg) {
          listener.onYodo1RequestComplete(res);
        }
      });
    }
  }

  /**
   * Posts a status to statuses/update.json, or, when an image is given, to statuses/upload.json as
   * multipart form data with the bytes under pic. A non-null location adds lat and long. The
   * reply, with request code 15001, reaches the listener on the main thread.
   */
  @Override
  public void postStatus(String userId, String status, byte[] image, Location location, final Yodo1RequestListener listener)
  {
    LinkedHashMap<String, Object> params = new LinkedHashMap<>();
    // Uses the token saved for userId by authorize or netAccessToken.
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    // The one-argument URLEncoder.encode uses the platform's default charset; a null status throws
    // NullPointerException.
    params.put("status", URLEncoder.encode(status));
    ParseRequest info;
    if (image == null) {
      info = new ParseRequest("https://api.weibo.com/2/statuses/update.json");
    }
    else {
      params.put("pic", image);
      info = new ParseRequest("https://api.weibo.com/2/statuses/upload.json");
      info.setPostFormData(true);
    }

    if (location != null) {
      params.put("lat", Double.valueOf(location.getLatitude()));
      params.put("long", Double.valueOf(location.getLongitude()));
    }

    // runOnMainThread moves delivery onto the main thread before ResponseDispatcher hands the
    // response to the caller's listener.
    info.configure(15001, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setPostParams(params);
    send(info, false);
  }

  /**
   * Fetches users/show.json for userId, passing the user's own token as a query parameter, with
   * request code 15002. The parsed response is dispatched unchanged.
   */
  @Override
  public void requestUserInfoForUser(String userId, final Yodo1RequestListener listener)
  {
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    String token = account(userId, "sina_weibo").getAccessToken();
    params.put("access_token", token);
    params.put("uid", userId);
    ParseRequest info = new ParseRequest("https://api.weibo.com/2/users/show.json");
    info.configure(15002, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setQueryParams(params);
    send(info, false);
  }

  /**
   * Pages through the accounts the user follows via friendships/friends.json, request code 15003.
   * A negative cursor is raised to 0, so -5 is sent as cursor=0, and count is sent as given.
   */
  @Override
  public void requestFriendsForUser(String userId, int cursor, String cursorStr, int count, final Yodo1RequestListener listener)
  {
    if (cursor < 0) cursor = 0;
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    params.put("uid", userId);
    params.put("count", "" + count);
    params.put("cursor", "" + cursor);
    ParseRequest info = new ParseRequest("https://api.weibo.com/2/friendships/friends.json");
    info.configure(15003, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            // A null parse result or an empty page marks the response failed, so an empty list
            // reaches the listener as a failure, not as a success with zero users.
            UserPage users = (UserPage)responseObject.getParseObj();
            if ((users == null) || (users.getUsers().size() < 1)) {
              responseObject.setSuccess(false);
            }
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setQueryParams(params);
    send(info, false);
  }

  /**
   * Same paging as requestFriendsForUser, but friendships/friends/ids.json returns ids only,
   * request code 15004, and the result is read as a UserIdPage.
   */
  @Override
  public void requestFriendsIdsForUser(String userId, int cursor, String cursorStr, int count, final Yodo1RequestListener listener)
  {
    if (cursor < 0) cursor = 0;
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    params.put("uid", userId);
    params.put("count", "" + count);
    params.put("cursor", "" + cursor);

    ParseRequest info = new ParseRequest("https://api.weibo.com/2/friendships/friends/ids.json");
    info.configure(15004, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            // An empty id list is reported as a failure, as with the user pages.
            UserIdPage users = (UserIdPage)responseObject.getParseObj();
            if ((users == null) || (users.getIds().size() < 1)) {
              responseObject.setSuccess(false);
            }
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setQueryParams(params);
    send(info, false);
  }

  /**
   * Lists mutual follows via friendships/friends/bilateral.json, request code 15005. This endpoint
   * is paged by page number, not by cursor.
   */
  @Override
  public void requestMutualFriendsForUser(String userId, int cursor, String cursorStr, int count, final Yodo1RequestListener listener)
  {
    if (cursor < 0) cursor = 0;
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    params.put("uid", userId);
    params.put("count", "" + count);
    // The 0-based cursor maps to a 1-based page, as in the ids variant: cursor 0 asks for page 1.
    params.put("page", "" + (cursor + 1));
    ParseRequest info = new ParseRequest("https://api.weibo.com/2/friendships/friends/bilateral.json");
    info.configure(15005, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            UserPage users = (UserPage)responseObject.getParseObj();
            if ((users == null) || (users.getUsers().size() < 1)) {
              responseObject.setSuccess(false);
            }
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setQueryParams(params);
    send(info, false);
  }

  /**
   * Makes one request, for page 1 with count 2000. Cursor 0 becomes page 1 inside
   * requestMutualFriendsForUser, and later pages are not requested.
   */
  @Override
  public void requestAllMutualFriendsForUser(String userId, Yodo1RequestListener listener)
  {
    requestMutualFriendsForUser(userId, 0, null, 2000, listener);
  }

  /**
   * Makes one request only, like requestAllMutualFriendsForUser; ids past the first 2000 are not
   * requested.
   */
  @Override
  public void requestAllMutualFriendsIdsForUser(String userId, Yodo1RequestListener listener)
  {
    // Cursor 0 becomes page 1 after the +1 in requestMutualFriendsIdsForUser.
    requestMutualFriendsIdsForUser(userId, 0, null, 2000, listener);
  }

  /**
   * Lists followers from friendships/followers.json, request code 15006. It is cursor-paged like
   * requestFriendsForUser and follows the same rule that an empty page is a failure.
   */
  @Override
  public void requestFollowersForUser(String userId, int cursor, String cursorStr, int count, final Yodo1RequestListener listener)
  {
    if (cursor < 0) cursor = 0;
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    params.put("uid", userId);
    params.put("count", "" + count);
    params.put("cursor", "" + cursor);
    ParseRequest info = new ParseRequest("https://api.weibo.com/2/friendships/followers.json");
    info.configure(15006, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            UserPage users = (UserPage)responseObject.getParseObj();
            if ((users == null) || (users.getUsers().size() < 1)) {
              responseObject.setSuccess(false);
            }
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setQueryParams(params);
    send(info, false);
  }

  /**
   * Lists follower ids from friendships/followers/ids.json, request code 15007, cursor-paged.
   * Results are read as a UserIdPage.
   */
  @Override
  public void requestFollowersIdsForUser(String userId, int cursor, String cursorStr, int count, final Yodo1RequestListener listener)
  {
    if (cursor < 0) cursor = 0;
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    params.put("uid", userId);
    params.put("count", "" + count);
    params.put("cursor", "" + cursor);
    ParseRequest info = new ParseRequest("https://api.weibo.com/2/friendships/followers/ids.json");
    info.configure(15007, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            UserIdPage users = (UserIdPage)responseObject.getParseObj();
            if ((users == null) || (users.getIds().size() < 1)) {
              responseObject.setSuccess(false);
            }
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setQueryParams(params);
    send(info, false);
  }

  /**
   * Lists mutual-follow ids from friendships/friends/bilateral/ids.json, request code 15008.
   */
  @Override
  public void requestMutualFriendsIdsForUser(String userId, int cursor, String cursorStr, int count, final Yodo1RequestListener listener)
  {
    if (cursor < 0) cursor = 0;
    LinkedHashMap<String, String> params = new LinkedHashMap<>();
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    params.put("uid", userId);
    params.put("count", "" + count);

    // Pages are numbered from 1: cursor 0 sends page=1, and cursor 2 sends page=3.
    params.put("page", "" + (cursor + 1));
    ParseRequest info = new ParseRequest("https://api.weibo.com/2/friendships/friends/bilateral/ids.json");
    info.configure(15008, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            UserIdPage users = (UserIdPage)responseObject.getParseObj();
            if ((users == null) || (users.getIds().size() < 1)) {
              responseObject.setSuccess(false);
            }
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setQueryParams(params);
    send(info, false);
  }

  /**
   * Makes userId follow friendId by posting userId's token and friendId, as uid, to
   * friendships/create.json. The response is dispatched unchanged.
   */
  @Override
  public void createFriendshipsWithUser(String userId, String friendId, final Yodo1RequestListener listener)
  {
    LinkedHashMap<String, Object> params = new LinkedHashMap<>();
    params.put("access_token", account(userId, "sina_weibo").getAccessToken());
    params.put("uid", friendId);
    ParseRequest info = new ParseRequest("https://api.weibo.com/2/friendships/create.json");
    info.configure(15009, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            ResponseDispatcher.dispatch(responseObject, listener);
          }
        });
      }
    }
    );
    info.setPostParams(params);
    send(info, false);
  }

  /**
   * Exchanges the code query parameter of a redirect URI for an access token. It posts the
   * authorization_code grant to oauth2/access_token together with the key's callback URL, app key
   * and app secret.
   */
  @Override
  public void netAccessToken(Uri uri, final Yodo1RequestListener listener)
  {
    LinkedHashMap<String, Object> params = new LinkedHashMap<>();
    // getQueryParameter returns null when the URI has no code parameter, and that null is put into
    // params.
    params.put("code", uri.getQueryParameter("code"));
    // A sina_weibo key must be configured before this call; if getKey returns null, the next line
    // throws NullPointerException.
    ThirdPartyKey key = ThirdPartyKeysManager.getInstance().getKey("sina_weibo");
    // OAuth requires this to match the redirect_uri sent to the authorize page, which authorize
    // also takes from getCallbackUrl.
    params.put("redirect_uri", key.getCallbackUrl());
    params.put("client_id", key.getAppKey());
    params.put("client_secret", key.getAppSecret());

    params.put("grant_type", "authorization_code");
    ParseRequest info = new ParseRequest("https://api.weibo.com/oauth2/access_token");
    info.configure(15009, new SnsResponseParser(), new Yodo1RequestListener()
    {
      @Override
      public void onYodo1RequestComplete(final Yodo1SDKResponse responseObject)
      {
        YoSDKManage.getInstance().runOnMainThread(new MessageCallback() {
          @Override
          public void onMessage(Message msg) {
            // On failure the error code is logged and the failed response goes to the listener.
            if (responseObject.isSuccess()) {
              // The access_token and uid fields of the token response become the saved account;
              // optString gives "" for a missing field.
              JSONObject json = responseObject.getResponse();
              SnsAccount account = new SnsAccount();
              account.setAccessToken(json.optString("access_token"));
              account.setSnsId("sina_weibo");
              account.setUserId(json.optString("uid"));
              // No secret or refresh token is kept from this response; both are stored empty.
              account.setAccessTokenSecret("");
              account.setRefreshToken("");
              // Saved before the listener runs, so the listener can make API calls for this uid at
              // once.
              SinaWeiboAdapter.this.saveAccount(account, "sina_weibo");
              Yodo1SDKResponse res = new Yodo1SDKResponse(10001, true);
              res.setDataParse(new SnsResponseParser());
              res.setSuccess(true);
              try
              {
                res.setResponse(new JSONObject(new Gson().toJson(account)));
              } catch (JSONException e) {
                Logger.error("KRSNSAdapterSinaWeibo", "netAccessToken failed", e);
              }
              // This already runs on the main thread, so the listener is called directly, not
              // through ResponseDispatcher, with the account JSON under code 10001.
              listener.onYodo1RequestComplete(res);
            } else {
              Logger.warn("KRSNSAdapterSinaWeibo", "netAccessToken failed, errorCode = " + responseObject.getErrorCode());
              listener.onYodo1RequestComplete(responseObject);
            }
          }
        });
      }
    }
    );
    info.setPostParams(params);
    send(info, false);
  }

  // SSO needs the Weibo client installed with a major version above 2
  private boolean isSinaWeiboInstalled() {
    // Only the com.sina.weibo package is checked. For versionName "5.3.1" the split gives "5",
    // which passes; "2.9" gives 2 and is rejected.
    boolean result = false;
    // getInstalledPackages(0) lists packages with no extra flags. The loop breaks at the first
    // com.sina.weibo entry, unless its major version is 2 or lower, in which case the scan
    // continues.
    for (PackageInfo pName : this.context.getPackageManager().getInstalledPackages(0)) {
      if (!pName.packageName.equals("com.sina.weibo")) continue;
      try {
        // The part of versionName before the first dot is the major version. A non-number throws,
        // is logged, and the package is treated as not installed.
        if (Integer.parseInt(pName.versionName.split("\\.")[0]) <= 2)
          continue;
        result = true;
      } catch (Exception e) {
        Logger.error("KRSNSAdapterSinaWeibo", "isSSO failed", e);
      }break;
    }

    // False when no matching package is found, its major version is 2 or lower, or its versionName
    // cannot be parsed.
    return result;
  }
}

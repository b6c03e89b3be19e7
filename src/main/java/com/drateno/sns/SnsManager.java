/*
 * Routes social-network requests by type string to a platform adapter, and adds a login step for
 * posting and profile lookups. getAdapter maps the string to an adapter singleton and records it
 * in a static list that logoutAll later walks. postStatus and requestUserInfo look up a stored
 * account first. With none, they log in through authorizeThen and run the request only if the
 * expected user logged in. With one, they run the request and, on a lost-token failure, log in and
 * retry once.
 */
package com.drateno.sns;

import android.location.Location;
import android.net.Uri;

import com.drateno.common.request.BaseRequest;
import com.drateno.sdk.YoSDKManage;
import com.drateno.sdk.Yodo1AuthRequestListener;
import com.drateno.sdk.Yodo1RequestListener;
import com.drateno.sdk.Yodo1SDKResponse;
import com.drateno.sns.baidu.BaiduAdapter;
import com.drateno.sns.auth.QihooAdapter;
import com.drateno.sns.facebook.FacebookAdapter;
import com.drateno.sns.qzone.KRSNSAdapterQzone;
import com.drateno.sns.sina.SinaWeiboAdapter;
import com.drateno.sns.tencent.TencentWeiboAdapter;
import com.drateno.sns.twitter.TwitterAdapter;
import com.drateno.util.Logger;

import java.util.ArrayList;

/**
 * 社交平台管理器：提供对社交平台的授权登录，动态发布和用户资料请求等功能。
 */
public class SnsManager extends BaseRequest
{
	public static boolean enabled = true;
	
	/**
	 * Holds each adapter getAdapter has handed out. logoutAll walks only this list, so an adapter
	 * that was never requested is not logged out by it.
	 */
	private static ArrayList<SnsPlatform> adapters = new ArrayList<SnsPlatform>();

	/**
	 * Unknown or null types return null; the callers then answer their listener with a failure.
	 */
	private static SnsPlatform getAdapter(String snsType)
	{
		SnsPlatform adapter = null;
		if ("sina_weibo".equals(snsType))
		{
			adapter = SinaWeiboAdapter.getInstance();
		}
		else if ("tencent_weibo".equals(snsType))
		{
			adapter = TencentWeiboAdapter.getInstance();
		}
		else if ("tencent_qzone".equals(snsType))
		{
			adapter = KRSNSAdapterQzone.getInstance();
		}
		else if( "facebook".equals(snsType) )
		{
			adapter = FacebookAdapter.getInstance();
		}
		else if( "twitter".equals(snsType) )
		{
			adapter = TwitterAdapter.getInstance();
		}
		else if ("qihoo360".equals(snsType))
		{
			adapter = QihooAdapter.getInstance();
		}
		else if ("baidu".equals(snsType))
		{
			adapter = BaiduAdapter.getInstance();
		}
		
		// The contains check keeps each singleton once, so asking for the same type repeatedly
		// does not make logoutAll call its logout twice.
		if (adapter != null && !adapters.contains(adapter))
		{
			adapters.add(adapter);
		}
		
		return adapter;
	}

	public static void requestAccessToken(final Uri uri, final String snsType, final Yodo1RequestListener listener)
	{
		final SnsPlatform adapter = getAdapter(snsType);

		// An unknown type answers the listener at once with the same failed response the other
		// dispatchers use, and nothing reaches an adapter.
		if (null == adapter)
		{
			listener.onYodo1RequestComplete(new Yodo1SDKResponse(0, false));
			return;
		}
		adapter.netAccessToken(uri, listener);
	}

	/**
	 * Unlike postStatus and requestUserInfo, this always starts a login, without looking for a
	 * stored account or checking which user logs in.
	 */
	public static void authorize(String snsType, final Yodo1RequestListener listener)
	{
		final SnsPlatform adapter = getAdapter(snsType);
		if (null == adapter)
		{
			listener.onYodo1RequestComplete(new Yodo1SDKResponse(0, false));
			return;
		}
		adapter.authorize( listener );
	}

	/**
	 * Logs out the adapters already requested through getAdapter and clears every stored token.
	 */
	public final static void logoutAll()
	{
		for (SnsPlatform adapter:adapters)
		{
			adapter.logout();
		}
		// The stored tokens go too: the adapters' and the platform-proxied ones.
		YoSDKManage.getInstance().getContext().deleteDatabase(SnsPlatform.tableName);
		Yodo1SnsHelper.getInstance().clearAuthorizations();
	}

	public static void postStatus(final String snsUserId, final String message, final String snsType
									, final byte[] image, final Location location, final Yodo1RequestListener listener
									, final Yodo1AuthRequestListener authListener)
	{
		final SnsPlatform adapter = getAdapter(snsType);
		if (null == adapter)
		{
			listener.onYodo1RequestComplete(new Yodo1SDKResponse(0, false));
			return;
		}
		
		// A null account means there are no stored credentials for this user and type. The login
		// then runs first, and the post follows only if that same user logs in.
		SnsAccount account = adapter.account(snsUserId, snsType);
		
		if (null == account)
		{
			authorizeThen(snsType, snsUserId, authListener, listener, new PostAuthAction()
			{
				
				@Override
				public void perform()
				{
					adapter.postStatus(snsUserId, message, image, location, listener);
				}
			});
		}
		else
		{
			// This wrapping listener passes successes and non-token failures straight through,
			// while a lost token triggers one login and retry.
			adapter.postStatus(snsUserId, message, image, location, new Yodo1RequestListener()
			{

				@Override
				public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
				{
					if (responseObject.isSuccess())
					{
						listener.onYodo1RequestComplete(responseObject);
					}
					else
					{
						Logger.error("KRSNS", "postStatus failed, errorCode = " + responseObject.getErrorCode());
						if (responseObject.isTokenLose())
						{
							// The retry passes the caller's listener directly. A second failure,
							// even another lost token, therefore goes to the caller, and the login
							// is not repeated.
							authorizeThen(snsType, snsUserId, authListener, listener, new PostAuthAction()
							{
								
								@Override
								public void perform()
								{
									adapter.postStatus(snsUserId, message, image, location, listener);
								}
							});
						}
						else
						{
							listener.onYodo1RequestComplete(responseObject);
						}
					}
				}
				
			});
		}
	}
	
	/**
	 * The deferred request that authorizeThen runs after a login into the matching account; it
	 * never runs after a failed or mismatched login.
	 */
	interface PostAuthAction
	{
		public void perform();
	}
	
	/**
	 * If authListener is given, the caller runs the login; otherwise the adapter does. A failed login,
	 * or one into another account than the request is for, answers the listener with a failure.
	 */
	private static void authorizeThen(final String snsType, final String scanUserId, final Yodo1AuthRequestListener authListener, final Yodo1RequestListener listener, final PostAuthAction doWithAuth)
	{
		final SnsPlatform adapter = getAdapter(snsType);
		
		if (null != authListener)
		{
			 // The caller's authListener is given a listener to answer with the login result. A
			 // successful result must carry an SnsAccount with a user id, because it is cast and
			 // compared without checks.
			 authListener.onYodo1RequestComplete(new Yodo1RequestListener()
			 {
	
				@Override
				public void onYodo1RequestComplete(Yodo1SDKResponse authResponseObject)
				{
					if (authResponseObject.isSuccess())
					{
						SnsAccount acc = (SnsAccount) authResponseObject.getParseObj();
						// The action runs only when the account that logged in is the one the
						// request was for.
						if (acc.getUserId().equals(scanUserId))
						{
							doWithAuth.perform();
							return;
						}
					}
					else
					{
						Logger.error("KRSNS", "doWithAuth failed, errorCode = " + authResponseObject.getErrorCode());
					}
					// Reached after a failed login, and after a login into another account, such
					// as a request for user A answered by a login as B. The caller sees only the
					// generic failure, not the login's error code.
					listener.onYodo1RequestComplete(new Yodo1SDKResponse(0, false));
				}
			});
		}
		else
		{
			// With no authListener, the adapter's own authorize runs the login, and its result is
			// checked the same way.
			adapter.authorize(new Yodo1RequestListener()
			{
	
				@Override
				public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
				{
					if (responseObject.isSuccess())
					{
						SnsAccount acc = (SnsAccount) responseObject.getParseObj();
						if (acc.getUserId().equals(scanUserId))
						{
							doWithAuth.perform();
							return;
						}
					}
					else
					{
						Logger.error("KRSNS", "doWithAuth failed, errorCode = " + responseObject.getErrorCode());
					}
					listener.onYodo1RequestComplete(new Yodo1SDKResponse(0, false));
				}
			});
		}
		
	}
	
	/**
	 * scanUserId is the account that is looked up, the account required at login, and the user
	 * whose profile is requested. Otherwise the flow matches postStatus, including the single
	 * retry after a lost token.
	 */
	public static void requestUserInfo(final String scanUserId, final String snsType, final Yodo1RequestListener listener, final Yodo1AuthRequestListener authListener)
	{
		final SnsPlatform adapter = getAdapter(snsType);
		if (null == adapter)
		{
			listener.onYodo1RequestComplete(new Yodo1SDKResponse(0, false));
			return;
		}
		
		SnsAccount account = adapter.account(scanUserId, snsType);
		
		if (null == account)
		{
			authorizeThen(snsType, scanUserId, authListener, listener, new PostAuthAction()
			{
				
				@Override
				public void perform()
				{
					adapter.requestUserInfoForUser(scanUserId, listener);
				}
			});
		}
		else
		{
			adapter.requestUserInfoForUser(scanUserId, new Yodo1RequestListener()
			{

				@Override
				public void onYodo1RequestComplete(Yodo1SDKResponse responseObject)
				{
					if (responseObject.isSuccess())
					{
						listener.onYodo1RequestComplete(responseObject);
					}
					else
					{
						Logger.error("KRSNS", "requestUserInfoForUser failed, errorCode = " + responseObject.getErrorCode());
						if (responseObject.isTokenLose())
						{
							authorizeThen(snsType, scanUserId, authListener, listener, new PostAuthAction()
							{
								
								@Override
								public void perform()
								{
									adapter.requestUserInfoForUser(scanUserId, listener);
								}
							});
						}
						else
						{
							listener.onYodo1RequestComplete(responseObject);
						}
					}
				}
			});
		}
	}
}

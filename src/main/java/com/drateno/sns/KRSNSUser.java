/*
 * Holds one social-network user's profile as plain mutable fields, filled through setters and read
 * back through getters. Two getters derive display values: getGenderStr turns the Gender enum into
 * a Chinese label, and getScreenNameSpell turns the screen name into pinyin. JSONRepresentation
 * writes all nine fields under the KRSNSUserKey names. Nothing here reads that JSON back, and no
 * field is validated, so any of them may be null.
 */
package com.drateno.sns;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import com.drateno.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KRSNSUser
{
	private static final String TAG = "KRSNSUser";
	
	/**
	 * The numeric codes 0, 1 and 2 follow the same numbering as the GENDER_ constants in
	 * Yodo1SnsUser, but nothing here converts between the two.
	 */
	public static enum Gender
	{
		Unknown(0),
		Male(1),
		Female(2);

		final int value;
		Gender(int theValue)
		{
			value = theValue;
		}
	}
	
	/**
	 * JSONRepresentation is the only user of these key strings in this class; changing one renames
	 * that field in its output.
	 */
	public interface KRSNSUserKey
	{
		public static final String NICKNAME              = "nickname";
		public static final String SCREEN_NAME            = "screen_name";
		public static final String USERID                 = "user_id";
		public static final String AVATAR_URL             = "avatar_url";
		public static final String LARGE_AVATAR_URL       = "large_avatar_url";
		public static final String INTRODUCTION           = "introduction";
		public static final String GENDER                 = "gender";
		public static final String CITY                   = "city";
		public static final String SNSTYPE                = "sns_type";
	}
	
	private String         snsType;
	private String         nickname;
	private String         screenName;
	private String         avatarUrl;
	private String         largeAvatarUrl;
	private String         userId;
	private String         introduction;
	private String         city;
	private Gender         gender;
	
	/**
	 * Female gives 女 and Male gives 男. Unknown and a null gender both fall through to 未知, so
	 * callers never get null back.
	 */
	public String getGenderStr()
	{
		if ( gender == Gender.Female )
		{
			return "女";
		}
		else if ( gender == Gender.Male )
		{
			return "男";
		}
		else
		{
			return "未知";
		}
	}
	
	public String getScreenNameSpell()
	{
		String pinyin = null;
		
		// A null or empty screen name skips the conversion, and the method returns null.
		if ( getScreenName() != null && !"".equals(getScreenName()) )
		{
			HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
			defaultFormat.setCaseType( HanyuPinyinCaseType.LOWERCASE );
			defaultFormat.setToneType( HanyuPinyinToneType.WITHOUT_TONE );
			
			try
			{
				// The format is lowercase without tones, with an empty separator, so a
				// two-character name such as 张三 becomes zhangsan rather than zhang san or Zhang1
				// San1.
				pinyin = PinyinHelper.toHanyuPinyinString( getScreenName(), defaultFormat, "" );
			}
			catch (BadHanyuPinyinOutputFormatCombination e)
			{
				// A rejected format combination is logged, and null is returned, as for an empty
				// name.
				Logger.error(TAG, "getScreenNameSpell failed", e);
			}
		}
		
		return pinyin;
	}
	
	public String getAvatarUrl()
	{
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl)
	{
		this.avatarUrl = avatarUrl;
	}

	public String getIntroduction()
	{
		return introduction;
	}

	public void setIntroduction(String introduction)
	{
		this.introduction = introduction;
	}

	public String getLargeAvatarUrl()
	{
		return largeAvatarUrl;
	}

	public void setLargeAvatarUrl(String largeAvatarUrl)
	{
		this.largeAvatarUrl = largeAvatarUrl;
	}

	public String getNickname()
	{
		return nickname;
	}

	public void setNickname(String nickname)
	{
		this.nickname = nickname;
	}

	public String getScreenName()
	{
		return screenName;
	}

	public void setScreenName(String screenName)
	{
		this.screenName = screenName;
	}
	
	public String getCity()
	{
		return city;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public String getSnsType()
	{
		return snsType;
	}

	public void setSnsType(String snsType)
	{
		this.snsType = snsType;
	}

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public Gender getGender()
	{
		return gender;
	}

	public void setGender(Gender gender)
	{
		this.gender = gender;
	}

	public String JSONRepresentation()
	{
		JSONObject json = new JSONObject();
		
		try
		{
			
			// org.json's put removes the key when the value is null, so unset fields are absent
			// from the output rather than written as null.
			json.put( KRSNSUserKey.SNSTYPE, snsType );
			json.put( KRSNSUserKey.NICKNAME, nickname );
			json.put( KRSNSUserKey.SCREEN_NAME, screenName );
			json.put( KRSNSUserKey.USERID, userId );
			json.put( KRSNSUserKey.AVATAR_URL, avatarUrl );
			json.put( KRSNSUserKey.LARGE_AVATAR_URL, largeAvatarUrl );
			json.put( KRSNSUserKey.GENDER, gender);
			json.put( KRSNSUserKey.INTRODUCTION, introduction);
			json.put( KRSNSUserKey.CITY, city);
			
		}
		catch (JSONException e)
		{
			Logger.error(TAG, "JSONRepresentation failed", e);
		}
		
		// If a put throws, the keys written before it are still returned, and the caller cannot
		// tell that the output is partial.
		return json.toString();
	}
}
